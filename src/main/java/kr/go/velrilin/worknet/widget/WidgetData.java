package kr.go.velrilin.worknet.widget;

/**
 * 위젯 데이터
 */
public class WidgetData {
    private String jobApplicationCount;       // 구직신청카운트
    private String resumeReadingCount;        // 이력서열람제안카운트
    private String offerCount;            // 채용제안카운트
    private String deadlineCount;         // 마감공고카운트

    private String interviewCount;
    private String scrapCount;
    private String custmadeCount;

    public String getJobApplicationCount() {
        return jobApplicationCount;
    }

    public void setJobApplicationCount(String jobApplicationCount) {
        this.jobApplicationCount = jobApplicationCount;
    }

    public String getResumeReadingCount() {
        return resumeReadingCount;
    }

    public void setResumeReadingCount(String resumeReadingCount) {
        this.resumeReadingCount = resumeReadingCount;
    }

    public String getOfferCount() {
        return offerCount;
    }

    public void setOfferCount(String offerCount) {
        this.offerCount = offerCount;
    }

    public String getDeadlineCount() {
        return deadlineCount;
    }

    public void setDeadlineCount(String deadlineCount) {
        this.deadlineCount = deadlineCount;
    }

    public String getCustmadeCount() {
        return custmadeCount;
    }

    public void setCustmadeCount(String custmadeCount) {
        this.custmadeCount = custmadeCount;
    }

    public String getInterviewCount() {
        return interviewCount;
    }

    public void setInterviewCount(String interviewCount) {
        this.interviewCount = interviewCount;
    }

    public String getScrapCount() {
        return scrapCount;
    }

    public void setScrapCount(String scrapCount) {
        this.scrapCount = scrapCount;
    }
}
