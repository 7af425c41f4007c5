/*
 * Holds a group-creation event, and its nested provider builds a CMGroup from the Smack XML
 * extension that announces it. The provider pulls parser events until the closing x tag. Along the
 * way it fills in the group id, name and type from simple text elements and remembers the actor
 * jid. It then walks the occupants block, turning each item element into a CMMember that it adds
 * to the member list. The list is attached to the group only when x closes, and the parser is left
 * on that end tag.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class CreateGroupMessage extends GroupInfo {

    private CMGroup group;

    public CreateGroupMessage(String groupId, CMGroup group) {
        super(groupId);
        this.group = group;
    }

    public CMGroup getGroup() {
        return group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Smack calls this with the parser inside the extension element; the CMGroup it fills is
     * returned directly as the extension.
     */
    public static class CreateGroupProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            CMGroup cmGroup = new CMGroup();
            List<CMMember> cmMemberList = new ArrayList<CMMember>();
            String memberNickName = null;
            String memberID = null;
            String actor = null;
            String membership = null;

            // next ends the inner occupants loop and parserFlag ends the outer loop; neither is
            // ever set back to false.
            boolean next = false;
            boolean parserFlag = false;

            while (!parserFlag) {
                parser.next();
                int eventType = parser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String startTagName = parser.getName();
                        // Each of the group id, name and type elements is read with nextText,
                        // which consumes its text and moves the parser onto that element's end
                        // tag. The actor is taken from an attribute, so its element is not
                        // consumed.
                        if (startTagName != null && startTagName.equals("groupId")) {
                            //设置群组id
                            cmGroup.setGroupId(parser.nextText());
                        } else if (startTagName != null && startTagName.equals("groupname")) {
                            //设置群名称
                            cmGroup.setGroupName(parser.nextText());
                        } else if (startTagName != null && startTagName.equals("roomtype")) {
                            //设置群组类型
                            cmGroup.setGroupType(parser.nextText());
                        } else if (startTagName != null && startTagName.equals("actor")) {
                            //获取操作者的jid
                            actor = parser.getAttributeValue(null, "jid");
                        }
                        else if (startTagName != null && startTagName.equals("occupants")) {
                            // Inner walk over the occupants children, driven by its own
                            // parser.next calls; the event that ends it is consumed here and never
                            // reaches the outer switch.
                            while (!next) {
                                int inNext = parser.next();
                                if (inNext == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                                    //返回群组成员的昵称
                                    memberNickName = parser.getAttributeValue(null, "nick");
                                    //返回未去掉ip地址的id
                                    String tempMemberID = parser.getAttributeValue(null, "jid");
                                    //去掉ip地址后的id
                                    memberID = com.selrilin.sdk.utils.SdkUtils.getAddressFromString(tempMemberID,false);
                                    //权限信息
                                    membership = parser.getAttributeValue(null, "affiliation");
                                    // Only the owner item sets the group actor. The actor jid must
                                    // already have been read for the match to succeed. For
                                    // example, if the actor and the owner item have the same jid,
                                    // the stripped form is stored; if no actor element came first,
                                    // actor is still null and null is stored.
                                    if ("owner".equals(membership)) {
                                        cmGroup.setActor(tempMemberID.equals(actor) ? com.selrilin.sdk.utils.SdkUtils.getAddressFromString(actor,false) : actor);
                                    }

                                } else if (inNext == XmlPullParser.END_TAG
                                        && "item".equals(parser.getName())) {
                                    //将成员id、名称、权限信息添加到cmMember
                                    CMMember temMember = new CMMember(memberID, memberNickName);
                                    temMember.setMemberShip(membership);
                                    //将读取到的成员信息添加到成员列表
                                    cmMemberList.add(temMember);

                                } else if (inNext == XmlPullParser.TEXT && parser.getName() == null) {
                                    memberNickName = parser.getText();

                                } else {
                                    next = true;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the closing x tag finishes parsing; end tags with any other name
                        // are passed over.
                        if (parser.getName().equals("x")) {
                            //将创建群成员列表添加到创建群对象
                            cmGroup.setMembers(cmMemberList);
                            parserFlag = true;
                        }
                        break;
                }
            }
            return cmGroup;
        }

    }
}
