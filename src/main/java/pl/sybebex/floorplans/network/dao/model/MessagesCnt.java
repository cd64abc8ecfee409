/*
 * Response body carrying a single int count, cnt, which is 0 until set.
 */
package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class MessagesCnt extends DaoResponse {
    int cnt;

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }
}
