/*
 * Packs a file or the contents of a folder into a zip file, walking subfolders recursively and
 * writing each regular file as one entry whose name is its path relative to the source.
 */
package com.briralin.camera.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * @param sourcePath 源文件路径
     * @param resultPath 结果文件路径
     */
    public static void zipFiles(String sourcePath ,String resultPath) {
        File resultFile =null;
        File sourceFile =null;
        ZipOutputStream zipOutputStream = null;
        boolean failed = false;
        try {
            resultFile = new File(resultPath);
            sourceFile = new File(sourcePath);
            //得到 output 的输出流
            zipOutputStream = new ZipOutputStream(new FileOutputStream(resultFile));
            //判断 sourceFile 是文件还是文件夹
            if(!sourceFile.isFile()){
                //获取此文件夹以下的各个文件或文件夹的 File 数组
                File[] files = sourceFile.listFiles();

                if(files != null){
                    //递归压缩方法
                    for(int i=0;i<files.length;i++){
                        addToZip(zipOutputStream ,files[i],"");
                    }
                }
            }
            else{
                addToZip(zipOutputStream ,sourceFile,"");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }finally {
            try {
                if(zipOutputStream!=null){
                    zipOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // failed is set only by errors thrown in this method, such as opening the result file
            // or closing the stream; the partial zip is then removed.
            if(failed && resultFile != null){
                resultFile.delete();
            }
        }
    }


    private static void addToZip(ZipOutputStream zos ,File file ,String dir){
        FileInputStream fis =null;
        try{
            //判断文件是否为文件夹
            if(file.isDirectory()){
                File[] files = file.listFiles();
                if(files != null){
                    //递归
                    for(int i=0;i< files.length;i++){
                        addToZip(zos ,files[i], dir + file.getName() + "/");
                    }
                }
            }
            else{
                byte[] buffer = new byte[1024*4];
                int len;
                fis = new FileInputStream(file);
                // Each entry is opened, filled in 4 KB chunks and closed before the next file, as
                // ZipOutputStream holds one open entry at a time.
                zos.putNextEntry(new ZipEntry(dir + file.getName()));
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer , 0, len);
                }
                zos.closeEntry();
            }

        } catch (IOException e) {
            // An error in one file is printed here, and the caller's loop goes on with the next
            // file.
            e.printStackTrace();
        }finally {
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
