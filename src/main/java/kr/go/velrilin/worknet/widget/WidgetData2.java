/*
 * Holds what the home-screen widget shows: four header counts, a total count, basicExistYn, and
 * one WidgetData row per job. parseJson never fills the object it is called on; it builds and
 * returns a new instance. It reads the payload in one of two envelope shapes, copies counts from
 * userSeekInfo, and turns each jobsList entry into a formatted row. On a JSONException the counts
 * become "0" and basicExistYn "N", but rows added before the failure are kept.
 */
package kr.go.velrilin.worknet.widget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.go.velrilin.worknet.util.Logger;

/**
 * Parsed widget state: four header counts, the total count, basicExistYn, and one WidgetData per
 * job (corpStyle, company, title, close date, ids).
 */
public class WidgetData2
{

    /**
     * Created once in the constructor and never reassigned, so getJobs hands out the live list and
     * parseJson adds rows to it directly.
     */
    private ArrayList<WidgetData> jobs;
    /**
     * Counts are strings because the parser stores "-" for a JSON null and "0" after a parse
     * failure; a key missing from the payload leaves the field null.
     */
    private String jobApplicationCount;
    private String resumeReadingCount;
    private String offerCount;
    private String deadlineCount;
    private String totalEmpInfoCount;
    /**
     * Set only when the key is present and non-null, or to "N" after a parse failure; otherwise it
     * stays null.
     */
    private String basicExistYn;

    public String getJobApplicationCount()
    {
        return jobApplicationCount;
    }

    public void setJobApplicationCount(String jobApplicationCount)
    {
        this.jobApplicationCount = jobApplicationCount;
    }

    public String getResumeReadingCount()
    {
        return resumeReadingCount;
    }

    public void setResumeReadingCount(String resumeReadingCount)
    {
        this.resumeReadingCount = resumeReadingCount;
    }

    public String getOfferCount()
    {
        return offerCount;
    }

    public void setOfferCount(String offerCount)
    {
        this.offerCount = offerCount;
    }

    public String getDeadlineCount()
    {
        return deadlineCount;
    }

    public void setDeadlineCount(String deadlineCount)
    {
        this.deadlineCount = deadlineCount;
    }

    public String getTotalEmpInfoCount()
    {
        return totalEmpInfoCount;
    }

    public void setTotalEmpInfoCount(String totalEmpInfoCount)
    {
        this.totalEmpInfoCount = totalEmpInfoCount;
    }

    public ArrayList<WidgetData> getJobs()
    {
        return jobs;
    }

    public String getBasicExistYn()
    {
        return basicExistYn;
    }

    public void setBasicExistYn(String basicExistYn)
    {
        this.basicExistYn = basicExistYn;
    }

    /**
     * Creating the list here means getJobs is never null, even on an instance nobody has parsed
     * into.
     */
    public WidgetData2()
    {
        jobs = new ArrayList<>();
    }

    /**
     * Resets the five counts to "" and empties the jobs list; basicExistYn is left unchanged.
     */
    public void clear()
    {
        jobApplicationCount = "";
        resumeReadingCount = "";
        offerCount = "";
        deadlineCount = "";
        totalEmpInfoCount = "";
        jobs.clear();
    }

    /**
     * The receiver is unchanged; callers must use the returned object, as reloadData does with new
     * WidgetData2().parseJson(...).
     */
    public WidgetData2 parseJson(String data)
    {
        WidgetData2 widgetData = new WidgetData2();

        try
        {
            // Text that is not a JSON object throws JSONException here and goes straight to the
            // fallback values in the catch block.
            JSONObject rawData = new JSONObject(data);
            JSONObject json;
            // Accepts {"data":{"retrieveCustmadeEmpInfoList":{"data":{...}}}} or
            // {"retrieveCustmadeEmpInfoList":{"data":{...}}}; if any object on the chosen path is
            // missing, a JSONException is thrown.
            if (rawData.has("data"))
            {
                Logger.debug("WidgetData", "tag data is exist");
                json = rawData.getJSONObject("data").getJSONObject("retrieveCustmadeEmpInfoList").getJSONObject("data");
            }
            else
            {
                Logger.debug("WidgetData", "tag data is not exist");
                json = rawData.getJSONObject("retrieveCustmadeEmpInfoList").getJSONObject("data");
            }

            if (json.has("basicExistYn") && !json.isNull("basicExistYn"))
            {
                String basicExistYn = json.isNull("basicExistYn") ? "N" : json.getString("basicExistYn");
                widgetData.setBasicExistYn(basicExistYn);
            }

            // A present key with a JSON null gives "-", while an absent key leaves the count null;
            // the four userSeekInfo counts below follow the same rule.
            if (json.has("totalEmpInfoCnt"))
            {
                String totalCnt = json.isNull("totalEmpInfoCnt") ? "-" : json.getString("totalEmpInfoCnt");
                widgetData.setTotalEmpInfoCount(totalCnt);
            }

            if (json.has("userSeekInfo") && !json.isNull("userSeekInfo"))
            {
                JSONObject userSeekInfo = json.getJSONObject("userSeekInfo");

                if (userSeekInfo.has("userInfoEmailApllyCnt"))
                {
                    String cnt = userSeekInfo.isNull("userInfoEmailApllyCnt") ? "-" : userSeekInfo.getString("userInfoEmailApllyCnt");
                    widgetData.setJobApplicationCount(cnt);
                }
                if (userSeekInfo.has("userInfoResumeReadCnt"))
                {
                    String cnt = userSeekInfo.isNull("userInfoResumeReadCnt") ? "-" : userSeekInfo.getString("userInfoResumeReadCnt");
                    widgetData.setResumeReadingCount(cnt);
                }
                if (userSeekInfo.has("userInfoOfferSeekCnt"))
                {
                    String cnt = userSeekInfo.isNull("userInfoOfferSeekCnt") ? "-" : userSeekInfo.getString("userInfoOfferSeekCnt");
                    widgetData.setOfferCount(cnt);
                }
                // userInfoBookMarkCnt is the value shown as the deadline count.
                if (userSeekInfo.has("userInfoBookMarkCnt"))
                {
                    String cnt = userSeekInfo.isNull("userInfoBookMarkCnt") ? "-" : userSeekInfo.getString("userInfoBookMarkCnt");
                    widgetData.setDeadlineCount(cnt);
                }
            }

            // Entries become rows in array order; an empty array leaves the list empty.
            if (json.has("jobsList") && !json.isNull("jobsList"))
            {
                JSONArray list = json.getJSONArray("jobsList");

                for (int i = 0; i < list.length(); i++)
                {
                    // An element that is not an object throws, so the rest of the list is
                    // abandoned and the catch overwrites the counts.
                    JSONObject job = list.getJSONObject(i);
                    WidgetData jobData = new WidgetData();

                    if (job.has("corpStyle") && !job.isNull("corpStyle"))
                    {
                        String corpStyle = job.getString("corpStyle");
                        // For example, corpStyle "X" is stored as "[X]", and an empty string stays
                        // "" so no empty brackets appear.
                        jobData.setCorpStyle(corpStyle.length() > 0 ? "[" + corpStyle + "]" : "");
                    }
                    if (job.has("comnm") && !job.isNull("comnm"))
                    {
                        String comnm = job.getString("comnm");
                        jobData.setCompanyName(comnm);
                    }
                    if (job.has("title") && !job.isNull("title"))
                    {
                        String title = job.getString("title");
                        jobData.setTitle(title);
                    }
                    if (job.has("receiptCloseDt") && !job.isNull("receiptCloseDt"))
                    {
                        String receiptCloseDt = job.getString("receiptCloseDt");
                        // Characters 4-5 and 6-7 are read as month and day, so "YYYYMMDD" becomes
                        // "~MM/DD". A value shorter than 8 characters (no fixed close date) is shown
                        // as given.
                        jobData.setCloseDate(receiptCloseDt.length() >= 8 ? "~" + receiptCloseDt.substring(4, 6) + "/" + receiptCloseDt.substring(6, 8) : receiptCloseDt);
                    }
                    if (job.has("infotypeNm") && !job.isNull("infotypeNm"))
                    {
                        String infotypeNm = job.getString("infotypeNm");
                        jobData.setInfotypeName(infotypeNm);
                    }
                    if (job.has("wantedAuthNo") && !job.isNull("wantedAuthNo"))
                    {
                        String wantedAuthNo = job.getString("wantedAuthNo");
                        jobData.setWantedAuthNo(wantedAuthNo);
                    }
                    // The detail link is built only when both the wantedAuthNo and infotypeNm
                    // values are present and non-empty. Otherwise it is "".
                    if (jobData.getWantedAuthNo() != null && jobData.getWantedAuthNo().length() > 0 && jobData.getInfotypeName() != null && jobData.getInfotypeName().length() > 0)
                    {
                        // For example, wantedAuthNo "K1" and infotypeNm "T" give
                        // "regionJobsWorknet/jobDetailView.do?srchWantedAuthNo=K1&srchInfotypeNm=T";
                        // the values are joined as given, with no URL encoding.
                        jobData.setDetailUrl("regionJobsWorknet/jobDetailView.do?srchWantedAuthNo=" + jobData.getWantedAuthNo() + "&srchInfotypeNm=" + jobData.getInfotypeName());
                    }
                    else
                    {
                        jobData.setDetailUrl("");
                    }
                    // A row is added even when all its optional fields are missing, so every array
                    // element yields one list row.
                    widgetData.getJobs().add(jobData);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Logger.debug("WidgetData", "JSON Exception");
            // Counts set before the failure are overwritten with "0", but rows already in getJobs
            // remain.
            widgetData.setBasicExistYn("N");
            widgetData.setDeadlineCount("0");
            widgetData.setOfferCount("0");
            widgetData.setJobApplicationCount("0");
            widgetData.setTotalEmpInfoCount("0");
            widgetData.setResumeReadingCount("0");
        }

        return widgetData;
    }
}
