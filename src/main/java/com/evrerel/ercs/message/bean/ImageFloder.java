package com.evrerel.ercs.message.bean;

/**
 * A folder of pictures in the image chooser: its path, the name shown (the last path segment),
 * the first picture (the folder's cover) and the number of pictures in it.
 */
public class ImageFloder {

    private String dir;
    private String firstImagePath;
    private String name;
    private int count;

    public ImageFloder() {
    }

    public String getDir() {
        return dir;
    }

    /**
     * Also sets the name to the last segment of the path, e.g. "/sdcard/DCIM/Camera" gives
     * "Camera" and "/所有图片" gives "所有图片".
     */
    public void setDir(String dir) {
        this.dir = dir;
        if (dir == null) {
            this.name = null;
        } else {
            int lastIndexOf = dir.lastIndexOf("/");
            this.name = dir.substring(lastIndexOf + 1);
        }
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
