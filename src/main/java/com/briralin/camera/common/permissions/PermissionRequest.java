/*
 * Runtime-retained, method-only annotation whose request code can be read by reflection from the
 * annotated method.
 */
package com.briralin.camera.common.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p><b>标注被请求权限成功后应该执行的方法</b></p>
 * <p>含一个类型为int类型的参数,为申请时的requestCode</p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {
    int requestCode();
}
