package com.selrilin.sdk.extentions;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class InstructionMessageTest {
    @Test
    public void eachInstructionCarriesItsOwnType() {
        InstructionMessage phone = new InstructionMessage("13800000001");
        phone.type = InstructionMessage.Type.ContactnewPhone;
        InstructionMessage nick = new InstructionMessage("张三");
        nick.type = InstructionMessage.Type.contactNewNickName;
        assertTrue(phone.toXML().toString().contains("<type>ContactnewPhone</type>"));
        assertTrue(nick.toXML().toString().contains("<type>contactNewNickName</type>"));
    }
}
