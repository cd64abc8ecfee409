/*
 * Response body holding a list of Message objects, plus a static helper that builds fixed sample
 * messages.
 */
package pl.sybebex.floorplans.network.dao.model;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class MessagesListResp extends DaoResponse {

    private ArrayList<Message> msgs;

    public ArrayList<Message> getMsgs() {
        return msgs;
    }

    public void setMsgs(ArrayList<Message> msgs) {
        this.msgs = msgs;
    }

    /**
     * Builds a new list of two Message objects with hard-coded title, body, id, date, sender and
     * status "D". Each call returns new instances, so changing them does not affect later calls.
     * msg1 is added first, so index 0 holds "ID1".
     */
    public static ArrayList<Message> getMsgsTest(){
        ArrayList<Message> msgsTest = new ArrayList<>();

        Message msg1 = new Message();
        msg1.setMsgTitle("Tytuł 1");
        msg1.setMsgBody("Informacje na temat msg 1");
        msg1.setMsgId("ID1");
        msg1.setMsgDate("12 Października 2014 12.24");
        msg1.setMsgSender("Dział promocji 1");
        msg1.setMsgStatus("D");

        Message msg2 = new Message();
        msg2.setMsgTitle("Tytuł 2");
        msg2.setMsgBody("Informacje na temat msg 2");
        msg2.setMsgId("ID2");
        msg2.setMsgDate("13 Października 2014 12.24");
        msg2.setMsgSender("Dział promocji 2");
        msg2.setMsgStatus("D");
        msgsTest.add(msg1);
        msgsTest.add(msg2);

        return msgsTest;
    }

}
