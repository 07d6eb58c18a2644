/*
 * Holds one job posting shown in the widget's custom-info list as plain mutable strings, each with
 * a getter and setter; nothing is validated, defaulted or derived, so every value stays null until
 * set.
 */
package kr.go.velrilin.worknet.widget;

/**
 * 위젯 맞춤정보 목록의 채용공고 한 건
 */
public class WidgetData {
    private String corpStyle;       // [기업형태]
    private String companyName;        // 회사명
    private String title;            // 공고 제목
    private String closeDate;         // 접수 마감일 (~MM/DD)

    /**
     * These three fields carry no description here; like the others they start null and are
     * returned exactly as set.
     */
    private String infotypeName;
    private String wantedAuthNo;
    private String detailUrl;

    public String getCorpStyle() {
        return corpStyle;
    }

    public void setCorpStyle(String corpStyle) {
        this.corpStyle = corpStyle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(String closeDate) {
        this.closeDate = closeDate;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getInfotypeName() {
        return infotypeName;
    }

    public void setInfotypeName(String infotypeName) {
        this.infotypeName = infotypeName;
    }

    public String getWantedAuthNo() {
        return wantedAuthNo;
    }

    public void setWantedAuthNo(String wantedAuthNo) {
        this.wantedAuthNo = wantedAuthNo;
    }
}
