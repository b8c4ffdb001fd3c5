/*
 * A device contact that this code passes between activities as a Serializable Intent extra. Its id
 * and password address P2PHandler requests, and onLineState sets the sort order.
 */
package object.gwell.db;

import java.io.Serializable;
import java.net.InetAddress;

public class Contact implements Serializable, Comparable {
    public String contactId;  //联系人id
    public int contactType;   //联系人 类型
    public int id;            //id
    public String contactName; //联系人 名字
    public String contactPassword; //联系人 密码
    public InetAddress ipadressAddress; //ip地址
    public String activeUser;
    public int messageCount;
    public int onLineState = 0;
    public int defenceState = 2;
    public boolean isClickGetDefenceState = false;

    /**
     * Sorts higher onLineState first. Example: this=1 and other=0 returns -1, so this comes before
     * other.
     */
    public int compareTo(Object o) {
        Contact other = (Contact) o;
        if (other.onLineState > onLineState) {
            return 1;
        } else if (other.onLineState < onLineState) {
            return -1;
        } else {
            return 0;
        }
    }
}
