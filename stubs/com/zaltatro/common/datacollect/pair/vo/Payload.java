package com.zaltatro.common.datacollect.pair.vo;

/**
 * Stand-in for the host's data-collection SDK: the keys of an event.
 */
public class Payload {
    private final EventInfo eventInfo;

    public Payload(long path, long parentPath, long content, long row) {
        eventInfo = new EventInfo(path, parentPath, content, row);
    }

    public EventInfo getEvent_info() {
        return eventInfo;
    }

    public static class EventInfo {
        private final long path;
        private final long parentPath;
        private final long content;
        private final long row;

        EventInfo(long path, long parentPath, long content, long row) {
            this.path = path;
            this.parentPath = parentPath;
            this.content = content;
            this.row = row;
        }

        public long getPath() {
            return path;
        }

        public long getParent_path() {
            return parentPath;
        }

        public long getContent() {
            return content;
        }

        public long getRow() {
            return row;
        }
    }
}
