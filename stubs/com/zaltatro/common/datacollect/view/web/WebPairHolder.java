package com.zaltatro.common.datacollect.view.web;

import com.zaltatro.common.datacollect.vo.web.Info;

import java.util.List;

/**
 * Stand-in for the host's data-collection SDK: holds what a web page's collection script answered,
 * until the collector takes it.
 */
public class WebPairHolder {
    private static volatile WebPairBean webPairBean;

    public static WebPairBean getWebPairBean() {
        return webPairBean;
    }

    public static void setWebPairBean(WebPairBean bean) {
        webPairBean = bean;
    }

    public static class WebPairBean {
        private final List<Info> info;

        public WebPairBean(List<Info> info) {
            this.info = info;
        }

        public List<Info> getInfo() {
            return info;
        }
    }
}
