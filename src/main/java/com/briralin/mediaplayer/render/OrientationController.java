/*
 * Keeps the view orientation (yaw and pitch), the field of view and a depth value, plus matrix
 * buffers, and advances them once per updateFrame call. When the static ShareConfig.currentIndex
 * is not -1, updateFrame follows a scripted path. Yaw is read from and written back to
 * ShareConfig.startY, and fov and depth are driven by which yaw sector the view is in for that
 * index. Otherwise yaw and pitch coast on their velocities: setAngularVelocity sets them,
 * decayVelocity shrinks them each frame, and the yaw step is reported to the ProgressListener. The
 * mode chooses the FOV presets and the zoom limits.
 */
package com.briralin.mediaplayer.render;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.yi.libshare.ShareConfig;
import com.briralin.mediaplayer.listener.ProgressListener;

public class OrientationController {

    /**
     * rotationMatrix, tempMatrix and accumMatrix are public 4x4 buffers that this class never
     * writes.
     */
    public float[] rotationMatrix = new float[16];
    public float[] tempMatrix = new float[16];
    public float[] accumMatrix = new float[16];
    // View matrix for VR headset
    public volatile float[] viewMatrix = new float[16];
    public float[] headMatrix = new float[16];
    public float accelX;
    public float accelY;
    public float accelZ;
    /**
     * Negative until the first updateFrame call, whose elapsed time is then zero, so the first
     * frame does not jump.
     */
    private long lastTimeMillis = -1;
    /**
     * Mode 2 picks the wide FOV and zoom limits, mode 5 picks the FOV by the landscape flag, and
     * any other value gets 90.
     */
    public int mode = 1; // 渲染模式
    public ProgressListener progressListener;

    public float fov = 90;
    public float yaw = 0;
    public float pitch = 0;
    /**
     * Angular speeds in degrees per second, since updateFrame multiplies them by elapsed seconds.
     */
    public float yawVelocity = 0;
    public float pitchVelocity = 0;
    public int viewWidth, viewHeight;
    /**
     * Zero until setSurfaceSize is called; updateFovFromAspect treats a width of 0 as unknown.
     */
    public int surfaceWidth = 0, surfaceHeight = 0;
    public boolean landscape = false;

    /**
     * Changed only by setDepth and the scripted updateFrame path; free rotation leaves it
     * unchanged.
     */
    public float depth = 1;

    public OrientationController setFov(float fov) {
        this.fov = fov;
        return this;
    }

    public OrientationController setDepth(float depth) {
        this.depth = depth;
        return this;
    }

    public OrientationController setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public OrientationController setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void resetMatrix() {
        Matrix.setIdentityM(viewMatrix, 0);
    }

    public void setViewMatrix(float[] mat) {
        // Copies exactly 16 values, so mat must hold at least 16; the existing array is reused,
        // not replaced.
        System.arraycopy(mat, 0, viewMatrix, 0, viewMatrix.length);
    }

    public void setHeadMatrix(float[] mat) {
        // Copies mat.length values, so mat may be shorter than 16 but not longer.
        System.arraycopy(mat, 0, headMatrix, 0, mat.length);
    }

    public void updateFov() {
        // Mode 2 gives 155; mode 5 gives 75 in landscape and 105 in portrait.
        if (mode == 2) { // 广角
            fov = 155;
        } else if (mode == 5) {
            if (landscape) {
                fov = 75;
            } else {
                fov = 105;
            }
        } else {
            fov = 90;
        }
    }

    public void updateFovFromAspect() {
        // Tall screens with height/width of at least 1.6 get 105: for example, 1080x1920 is 1.78.
        // A 1080x1620 screen is 1.5 and gets 90, as does an unset width of 0.
        if ((surfaceWidth == 0 || ((float) surfaceHeight / surfaceWidth) < 1.6)) {
            fov = 90;
        } else {
            fov = 105;
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        // The FOV is recomputed at once, so any earlier zoom is discarded.
        updateFov();
    }

    /**
     * 缩放操作,改变视角的大小
     */
    public void zoom(float zoom) {
        // A larger zoom narrows the view: fov 90 with zoom 200 becomes 70, while zoom 500 would
        // reach 40 and is clamped to 50 (or to 125 in mode 2).
        float fovMin = (mode == 2 ? 125 : 50);
        float fovMax = (mode == 2 ? 155 : 110);
        fov -= zoom / 10;
        if (fov < fovMin) {
            fov = fovMin;
        } else if (fov > fovMax) {
            fov = fovMax;
        }
    }

    /**
     * 回正,回归默认视角
     */
    public void reset() {
        // The FOV returns to the mode preset and both angles return to 0 in every mode; velocities
        // are left as they are.
        updateFov();
        if (mode == 4) {
            yaw = 0;
        }else {
            yaw = 0;
        }
        pitch = 0;
    }

    /**
     * 旋转方向
     */
    public void rotate(float deltaX, float deltaY) {
        // Java's % keeps the sign, so angles stay within (-360, 360): yaw 350 with deltaX -20
        // becomes 370, then 10.
        yaw -= deltaX;
        pitch -= deltaY;
        yaw %= 360;
        pitch %= 360;
    }

    /**
     * 角速度
     */
    public void setAngularVelocity(float velocityX, float velocityY) {
        // Fling speed is divided by 30, so 900 becomes 30 degrees per second.
        yawVelocity = velocityX / 30;
        pitchVelocity = velocityY / 30;
    }

    /**
     * 设置模式
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Only the view matrix is reset; fov keeps its old value until updateFov or reset runs.
        resetMatrix();
    }

    public void setSurfaceSize(int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Shrinks each velocity by 18 toward zero without crossing it, once per free-mode frame rather
     * than per unit of time: 30 becomes 12, then 0.
     */
    private void decayVelocity() {
        int angularVelDecayStep = 18;
        if (yawVelocity > 0) {
            yawVelocity -= angularVelDecayStep;
            if (yawVelocity < 0) {
                yawVelocity = 0;
            }
        } else if (yawVelocity < 0) {
            yawVelocity += angularVelDecayStep;
            if (yawVelocity > 0) {
                yawVelocity = 0;
            }
        }
        if (pitchVelocity > 0) {
            pitchVelocity -= angularVelDecayStep;
            if (pitchVelocity < 0) {
                pitchVelocity = 0;
            }
        } else if (pitchVelocity < 0) {
            pitchVelocity += angularVelDecayStep;
            if (pitchVelocity > 0) {
                pitchVelocity = 0;
            }
        }
    }

    public void updateFrame() {
        // Scripted path, active while the shared ShareConfig.currentIndex is not -1.
        if (ShareConfig.currentIndex != -1) {
            long now = SystemClock.uptimeMillis();
            if (lastTimeMillis < 0) {
                lastTimeMillis = now;
            }
            // Milliseconds are divided by 1500, so with yawVelocity fixed at 60, yaw advances 40
            // degrees per real second.
            double elapsedSeconds = (now - lastTimeMillis) / 1500f;
            lastTimeMillis = now;
            yawVelocity = 60;
            // endIndex 1 is consumed here, so the per-index fov and depth presets are applied once
            // per signal.
            if (ShareConfig.endIndex == 1) {
                ShareConfig.endIndex = 0;
                yaw = 0;
                if (ShareConfig.currentIndex == 0) {
                    fov = 85;
                    depth = 0;
                }
                if (ShareConfig.currentIndex == 1) {
                    fov = 120;
                    depth = 20;
                }
                if (ShareConfig.currentIndex == 2) {
                    fov = 85;
                    depth = 750;
                }
                if (ShareConfig.currentIndex == 3) {
                    fov = 120;
                    depth = 20;
                }
            }
            // Yaw continues from the shared startY and is written back below, so the scripted
            // angle carries across frames through ShareConfig; index 1 takes startX unchanged.
            yaw = ShareConfig.startY;
            if (ShareConfig.currentIndex == 0 || ShareConfig.currentIndex == 3 || ShareConfig.currentIndex == 2) {
                yaw += yawVelocity * elapsedSeconds;
            } else if (ShareConfig.currentIndex == 1) {
                yaw = ShareConfig.startX;
            }
            // Pitch still uses pitchVelocity, which this path never decays.
            pitch += pitchVelocity * elapsedSeconds;
            yaw %= 360;
            pitch %= 360;
            ShareConfig.startY = yaw;
            if (ShareConfig.currentIndex == 0) {
                // The sectors have open bounds, so a yaw of exactly 0, 120 or 240, or any negative
                // yaw, leaves fov and depth unchanged.
                if (yaw > 0 && yaw < 120) {
                    fov = 85;
                    depth += 20;
                    if (depth >= 750) {
                        depth = 750;
                    }
                } else if (yaw > 120 && yaw < 240) {
                    // Adds 0.6 per frame, so starting from 85 the fov needs 59 frames to reach the
                    // 120 cap.
                    fov += 0.6f;
                    if (fov >= 120) {
                        fov = 120;
                    }
                    depth -= 20;
                    if (depth <= 0) {
                        // A depth that falls to 0 or below is set to 20.
                        depth = 20;
                    }
                } else if (yaw > 240 && yaw < 360) {
                    fov += 0.6f;
                    if (fov >= 140) {
                        fov = 140;
                    }
                    depth -= 1;
                    if (depth <= 0) {
                        depth = 1;
                    }
                }
            } else if (ShareConfig.currentIndex == 1) {
                fov = 120;
                depth = 20;
            } else if (ShareConfig.currentIndex == 2) {
                // Index 2 alternates by quadrant: the first and third grow depth toward 750 at fov
                // 85, while the second and fourth shrink fov by 5 and depth by 20, down to 85 and
                // 20.
                if ((yaw >= 0 && yaw < 90) || (yaw > 180 && yaw < 270)) {
                    fov = 85;
                    if (depth < 750) {
                        depth += 20;
                        if (depth > 750) {
                            depth = 750;
                        }
                    }
                } else if ((yaw > 90 && yaw < 180) || (yaw > 270 && yaw < 360)) {
                    fov -= 5;
                    if (fov <= 85) {
                        fov = 85;
                    }
                    depth -= 20;
                    if (depth < 20) {
                        depth = 20;
                    }
                }
            } else if (ShareConfig.currentIndex == 3) {
                fov = 120;
                depth = 20;
            }
        } else {
            // Free-rotation path: the velocities decay first, then advance the angles over real
            // elapsed seconds.
            long now = SystemClock.uptimeMillis();
            decayVelocity();
            if (lastTimeMillis < 0) {
                lastTimeMillis = now;
            }
            double elapsedSeconds = (now - lastTimeMillis) / 1000f;
            lastTimeMillis = now;
            yaw += yawVelocity * elapsedSeconds;
            pitch += pitchVelocity * elapsedSeconds;
            yaw %= 360;
            pitch %= 360;
            if (progressListener != null) {
                // The listener gets the negated yaw step; with yawVelocity 30 and a 0.02 s frame,
                // it receives -0.6.
                progressListener.onYawChanged(-(float) elapsedSeconds * yawVelocity);
            }
        }
    }
}
