package com.evrinix.biz.silkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class LoginTest {

    @Test
    public void signInRegistersSipAndOpensMain() throws Exception {
        Phone.signIn(Phone.JOHN, Phone.JOHN_PASSWORD);
        assertTrue(Host.sip.isRegistered("8100102"));
        assertEquals(1, MyApplication.getInstance().getSipConnectedStatus());
        assertTrue(MyApplication.getInstance().getValue("is_signed", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Phone.startSignedOut();
        Phone.type(login, R.id.login_user_name_edit_text, Phone.JOHN);
        Phone.type(login, R.id.login_password_edit_text, "wrong1");
        Phone.tap(login, R.id.login_login_text_id);
        assertEquals(login.getString(R.string.incorrect_password), Phone.dialogText(R.id.notice_dialog_title));
    }
}
