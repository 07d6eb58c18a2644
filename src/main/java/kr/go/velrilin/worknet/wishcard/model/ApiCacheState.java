/*
 * Holds an API call's status (one of four Integer codes) together with a visited flag, visit date
 * and customer number, plus the string keys used to store them. setVisited clears cachedAt and
 * cacheTtl, so isVisited then returns the flag directly until both are set again.
 */
package kr.go.velrilin.worknet.wishcard.model;

public class ApiCacheState
{

    private boolean visited;

    public static final Integer STATUS_IDLE = 0;
    public static final Integer STATUS_LOADING = 1;
    public static final Integer STATUS_SUCCESS = 2;
    public static final Integer STATUS_FAILED = 3;

    public Integer apiStatus;

    public ApiCacheState()
    {
        this.apiStatus = STATUS_IDLE;
    }

    public String visitedDate;

    /**
     * Milliseconds in the same clock as System.currentTimeMillis; for example, cachedAt 1000 and
     * cacheTtl 500 make isVisited false at 1400 and the flag at 1500.
     */
    public Long cachedAt;

    public Integer cacheTtl;

    public String visitedCustNo;

    public static String apiStatusKey()
    {
        return "apiStatus";
    }

    public boolean isVisited()
    {
        if (cachedAt == null || cacheTtl == null)
        {
            return visited;
        }
        else
        {
            // 캐시 유지시간(ttl)이 지나기 전에는 false를 반환하고, 지난 뒤에는 방문 상태를 반환함
            return (System.currentTimeMillis() - cachedAt >= cacheTtl) ? visited : false;
        }
    }

    public void setVisited(boolean visited)
    {
        this.cachedAt = null;
        this.cacheTtl = null;
        this.visited = visited;
    }

    public static boolean isValid(ApiCacheState param)
    {
        return param != null;
    }

    public static String visitedCustNoKey()
    {
        return "visitedCustNo";
    }

    public static String visitedDateKey()
    {
        return "visitedDate";
    }

}
