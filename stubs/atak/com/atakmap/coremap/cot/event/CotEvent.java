/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.time.CoordinatedTime;

/** A Cursor-on-Target event; toString() gives its XML. */
public class CotEvent {
    private String uid;
    private String type;
    private String how;
    private String version = "2.0";
    private String access;
    private CoordinatedTime time;
    private CoordinatedTime start;
    private CoordinatedTime stale;
    private CotPoint point;
    private CotDetail detail;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setTime(CoordinatedTime time) {
        this.time = time;
    }

    public void setStart(CoordinatedTime start) {
        this.start = start;
    }

    public void setStale(CoordinatedTime stale) {
        this.stale = stale;
    }

    public void setPoint(CotPoint point) {
        this.point = point;
    }

    public void setDetail(CotDetail detail) {
        this.detail = detail;
    }

    /** A uid, a type, a point and its times. */
    public boolean isValid() {
        return uid != null && !uid.isEmpty() && type != null && !type.isEmpty()
                && point != null && time != null && start != null && stale != null;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<event version=\"").append(CotDetail.escape(version))
                .append("\" uid=\"").append(CotDetail.escape(uid))
                .append("\" type=\"").append(CotDetail.escape(type)).append('"');
        if (how != null) {
            xml.append(" how=\"").append(CotDetail.escape(how)).append('"');
        }
        if (access != null) {
            xml.append(" access=\"").append(CotDetail.escape(access)).append('"');
        }
        xml.append(" time=\"").append(time).append("\" start=\"").append(start)
                .append("\" stale=\"").append(stale).append("\">");
        if (point != null) {
            xml.append(point);
        }
        if (detail != null) {
            xml.append(detail);
        }
        return xml.append("</event>").toString();
    }
}
