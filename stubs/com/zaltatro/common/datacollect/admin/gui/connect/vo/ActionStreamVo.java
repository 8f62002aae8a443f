package com.zaltatro.common.datacollect.admin.gui.connect.vo;

/**
 * Stand-in for the host's data-collection SDK: the stream of views it pairs.
 */
public class ActionStreamVo {
    /**
     * One view as reported for pairing: keys, bounds and, for a web page element, its page.
     */
    public static class Views {
        private String path;
        private String parent_path;
        private String origin_path;
        private String origin_parent_path;
        private String content;
        private long row;
        private int x;
        private int y;
        private int width;
        private int height;
        private int pv_x;
        private int pv_y;
        private int pv_width;
        private int pv_height;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getParent_path() {
            return parent_path;
        }

        public void setParent_path(String parent_path) {
            this.parent_path = parent_path;
        }

        public void setOrigin_path(String origin_path) {
            this.origin_path = origin_path;
        }

        public void setOrigin_parent_path(String origin_parent_path) {
            this.origin_parent_path = origin_parent_path;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getRow() {
            return row;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setPv_x(int pv_x) {
            this.pv_x = pv_x;
        }

        public void setPv_y(int pv_y) {
            this.pv_y = pv_y;
        }

        public void setPv_width(int pv_width) {
            this.pv_width = pv_width;
        }

        public void setPv_height(int pv_height) {
            this.pv_height = pv_height;
        }
    }
}
