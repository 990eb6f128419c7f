/*
 * Checks the SDK's input rules and JID handling without talking to a server. setUp initialises the
 * account manager with a padded, uppercase app key and sets the static service names in
 * CMChatConfig.ServerConfig; the SdkUtils JID helpers read both of these. The tests then cover the
 * key check, the field validators, building and parsing JIDs, and Register's validation, which
 * reports its result through an OnCMListener.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's checks of what an app passes in, and the JID forms it builds and reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        // The spaces and capitals check that init trims and lowercases the key, giving "123456ab",
        // which the JIDs below embed.
        CMIMHelper.getCmAccountManager().init(RuntimeEnvironment.getApplication(), " 123456AB ");
        // Static settings, so the JID expectations in jidForms depend on this step running before
        // each test.
        CMChatConfig.ServerConfig.xmppServiceName = "im.test";
        CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference.im.test";
    }

    @Test
    public void initStoresTheKeyLowercasedAndRefusesAMalformedOne() {
        assertEquals("123456ab", CMChatConfig.appKey);
        // Each key breaks the six-digits-then-two-letters pattern: five digits, seven digits, and
        // a final digit instead of a letter.
        for (String key : new String[] {"12345ab", "1234567a", "123456a1"}) {
            try {
                CMIMHelper.getCmAccountManager().init(RuntimeEnvironment.getApplication(), key);
                fail(key);
            } catch (RuntimeException expected) {
                assertEquals("app key 传入出错,应该为6位数字后加2位字母", expected.getMessage());
            }
        }
    }

    @Test
    public void inputChecks() {
        // Letters, digits and underscore pass; a space, an "@" or an empty name fail.
        assertTrue(SdkUtils.checkUserName("Alice_01"));
        assertFalse(SdkUtils.checkUserName("alice bob"));
        assertFalse(SdkUtils.checkUserName("alice@im"));
        assertFalse(SdkUtils.checkUserName(""));
        // Six characters pass and five fail under the default check; with false, a three-character
        // password passes but a space still fails.
        assertTrue(SdkUtils.checkPassWord("abc123"));
        assertFalse(SdkUtils.checkPassWord("abc12"));
        assertTrue(SdkUtils.checkPassWord("abc", false));
        assertFalse(SdkUtils.checkPassWord("ab c", false));
        assertFalse(SdkUtils.checkNickName("  "));
        assertTrue(SdkUtils.checkVerificationCode("0123"));
        assertFalse(SdkUtils.checkVerificationCode("123"));
        assertTrue(SdkUtils.isMobileNO("13800138000"));
        assertFalse(SdkUtils.isMobileNO("23800138000"));
        // The list check fails if any single name in it fails, here "no one" because of its space.
        assertFalse(SdkUtils.checkUserNameList(Arrays.asList("bob", "no one")));
        // The group name comes back trimmed; a blank name throws instead of returning.
        assertEquals("Team", SdkUtils.checkGroupName("  Team "));
        try {
            SdkUtils.checkGroupName(" ");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            SdkUtils.checkGroupId("a1 b");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Drops the later duplicate and keeps first-seen order; the check relies on CMMember
        // equality, with id and nick both the same.
        assertEquals(Arrays.asList(new CMMember("bob", "B"), new CMMember("carol", "C")),
                SdkUtils.listUnique(Arrays.asList(new CMMember("bob", "B"), new CMMember("carol", "C"), new CMMember("bob", "B"))));
    }

    @Test
    public void jidForms() {
        // A bare user gets "_" plus the app key at the chat service; a group id gets the
        // conference service; an existing full JID comes back unchanged.
        assertEquals("alice_123456ab@im.test", SdkUtils.getJidWithServiceName("alice", false));
        assertEquals("g1@conference.im.test", SdkUtils.getJidWithServiceName("g1", true));
        assertEquals("alice_123456ab@im.test/Smack", SdkUtils.getJidWithServiceName("alice_123456ab@im.test/Smack", false));
        // Parsing strips the app-key suffix, domain and resource to give "alice".
        assertEquals("alice", SdkUtils.getAddressFromString("alice_123456ab@im.test/Smack", false));
        // a room occupant's resource is "id nick"
        assertEquals("alice Alice W", SdkUtils.getAddressFromString("g1@conference.im.test/alice Alice W", false));
        // With true, the room part before "@" is returned instead of the occupant.
        assertEquals("g1", SdkUtils.getAddressFromString("g1@conference.im.test/alice Alice W", true));
        assertEquals("bob", SdkUtils.getUserNameFromUserId("bob_123456ab@im.test/Smack"));
        // a member string is "jid/id nick"
        assertEquals("bob Bobby", SdkUtils.getId_NickFromString("bob_123456ab@im.test/bob Bobby"));
    }

    @Test
    public void registrationDataCheckGivesTheFirstFailure() {
        // The listener appends synchronously, since the builder is read right after the last call.
        final StringBuilder failures = new StringBuilder();
        CMChatListener.OnCMListener listener = new CMChatListener.OnCMListener() {
            public void onSuccess() {
                failures.append("ok;");
            }

            public void onFailed(String msg) {
                failures.append(msg).append(';');
            }
        };
        Register register = Register.getInstance();
        // Each of the first three calls breaks exactly one field (the name's space, a phone number
        // starting with 2, then mismatched passwords), so one failure text is appended per call;
        // the last call is valid and appends "ok;".
        register.doRegisterDataValidation("bad name", "Nick", "13800138000", "abc123", "abc123", listener);
        register.doRegisterDataValidation("alice", "Nick", "2380013800", "abc123", "abc123", listener);
        register.doRegisterDataValidation("alice", "Nick", "13800138000", "abc123", "abc124", listener);
        register.doRegisterDataValidation("alice", "Nick", "13800138000", "abc123", "abc123", listener);
        assertEquals("用户名不合法，请重新输入;手机号输入不合法, 请重新输入;两次输入的密码不一致，请重新输入;ok;", failures.toString());
    }
}
