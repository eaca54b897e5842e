package cn.com.dalrevex.fido.bean.uafclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.dalrevex.fido.bean.Extension;
import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.uafclient.policy.MatchCriteria;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The UAF JSON messages map with fastjson both ways under the protocol's field names.
 */
@RunWith(RobolectricTestRunner.class)
public class UafMessageJsonTest {

    private static final String HEADER = "\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"%s\","
            + "\"appID\":\"https://example.com/facets\",\"serverData\":\"sd-1\","
            + "\"exts\":[{\"id\":\"encrypt\",\"data\":\"true\",\"fail_if_unknown\":true}]}";

    private static JSONObject first(String uafProtocolMessage) {
        return JSONArray.parseArray(uafProtocolMessage).getJSONObject(0);
    }

    @Test
    public void serverRequestArraysParseIntoTheirClasses() {
        String reg = "[{" + String.format(HEADER, "Reg") + ",\"challenge\":\"ch-1\",\"username\":\"alice_01\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"004D#0202\"],\"userVerification\":2,\"keyProtection\":1,"
                + "\"attachmentHint\":1,\"authenticationAlgorithms\":[99],\"attestationTypes\":[15879]}]],"
                + "\"disallowed\":[{\"aaid\":[\"004D#0001\"]}]}}]";
        RegistrationRequest r = first(reg).toJavaObject(RegistrationRequest.class);
        assertEquals(OperationType.Reg, OperationType.valueOf(r.getHeader().getOp()));
        assertEquals("https://example.com/facets", r.getHeader().getAppID());
        assertEquals("sd-1", r.getHeader().getServerData());
        assertEquals(Integer.valueOf(1), r.getHeader().getUpv().major);
        assertEquals("true", r.getHeader().getExts().get(0).getData());
        assertTrue(r.getHeader().getExts().get(0).getFail_if_unknown());
        assertEquals("ch-1", r.getChallenge());
        assertEquals("alice_01", r.getUsername());
        MatchCriteria accepted = r.getPolicy().getAccepted().get(0).get(0);
        assertEquals(Arrays.asList("004D#0202"), accepted.getAaid());
        assertEquals(2L, accepted.getUserVerification());
        assertEquals(1L, accepted.getAttachmentHint());
        assertEquals(0, accepted.getMatcherProtection());
        // the element types the policy matching compares with: Integer algorithms, Short attestation types
        assertTrue(accepted.getAuthenticationAlgorithms().contains(99));
        assertTrue(accepted.getAttestationTypes().contains((short) 0x3E07));
        assertEquals("004D#0001", r.getPolicy().getDisallowed().get(0).getAaid().get(0));

        String auth = "[{" + String.format(HEADER, "Auth") + ",\"challenge\":\"ch-2\","
                + "\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\"UGF5IDEw\"}],"
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"004D#0202\"],\"keyIDs\":[\"k1_1_1\"]}]]}}]";
        AuthenticationRequest a = first(auth).toJavaObject(AuthenticationRequest.class);
        assertEquals(OperationType.Auth, OperationType.valueOf(a.getHeader().getOp()));
        assertEquals("UGF5IDEw", a.getTransaction().get(0).getContent());
        assertEquals("text/plain", a.getTransaction().get(0).getContentType());
        assertEquals("k1_1_1", a.getPolicy().getAccepted().get(0).get(0).getKeyIDs().get(0));
        assertEquals("ch-2", JSON.parseObject(first(auth).toJSONString(), OperationRequest.class).getChallenge());

        String dereg = "[{" + String.format(HEADER, "Dereg")
                + ",\"authenticators\":[{\"aaid\":\"004D#0202\",\"keyID\":\"k1\"},{\"aaid\":\"004D#1202\",\"keyID\":\"\"}]}]";
        DeregisterRequest d = JSON.parseObject(first(dereg).toJSONString(), DeregisterRequest.class);
        assertEquals(OperationType.Dereg, OperationType.valueOf(d.getHeader().getOp()));
        assertEquals(2, d.getAuthenticators().size());
        assertEquals("k1", d.getAuthenticators().get(0).getKeyID());
        assertEquals("004D#1202", d.getAuthenticators().get(1).getAaid());
    }

    private static OperationHeader header(String op) {
        OperationHeader h = new OperationHeader();
        Version v = new Version();
        v.major = 1;
        v.minor = 0;
        h.setUpv(v);
        h.setOp(op);
        h.setAppID("https://example.com/facets");
        h.setServerData("sd-1");
        Extension e = new Extension();
        e.setId("encrypt");
        e.setData("true");
        h.setExts(Arrays.asList(e));
        return h;
    }

    @Test
    public void responsesSerializeWithHeaderFcParamsAndAssertions() {
        AuthenticatorRegistrationAssertion ra = new AuthenticatorRegistrationAssertion();
        ra.setAssertionScheme("UAFV1TLV");
        ra.setAssertion("AT4");
        RegistrationResponse reg = new RegistrationResponse();
        reg.setHeader(header("Reg"));
        reg.setFcParams("eyJhcHBJRCI6");
        reg.setAssertions(Arrays.asList(ra));
        reg.setPKCS10("MIIC");
        JSONObject json = JSONArray.parseArray("[" + JSON.toJSONString(reg) + "]").getJSONObject(0);
        assertEquals("Reg", json.getJSONObject("header").getString("op"));
        assertEquals("https://example.com/facets", json.getJSONObject("header").getString("appID"));
        assertEquals("sd-1", json.getJSONObject("header").getString("serverData"));
        assertEquals(0, json.getJSONObject("header").getJSONObject("upv").getIntValue("minor"));
        assertFalse(json.getJSONObject("header").getJSONArray("exts").getJSONObject(0).getBooleanValue("fail_if_unknown"));
        assertEquals("eyJhcHBJRCI6", json.getString("fcParams"));
        assertEquals("UAFV1TLV", json.getJSONArray("assertions").getJSONObject(0).getString("assertionScheme"));
        assertEquals("AT4", json.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        assertEquals("MIIC", json.getString("PKCS10"));
        // a third-party client's reply read back, as UafOperationFragment does
        RegistrationResponse back = json.toJavaObject(RegistrationResponse.class);
        assertEquals("AT4", back.getAssertions().get(0).getAssertion());
        assertEquals("MIIC", back.getPKCS10());

        AuthenticatorSignAssertion sa = new AuthenticatorSignAssertion();
        sa.setAssertionScheme("UAFV1TLV");
        sa.setAssertion("Aj4");
        AuthenticationResponse auth = new AuthenticationResponse();
        auth.setHeader(header("Auth"));
        auth.setFcParams("eyJjaGFs");
        auth.setAssertions(Arrays.asList(sa));
        auth.setSignature("c2ln");
        JSONObject authJson = JSONArray.parseArray("[" + JSON.toJSONString(auth) + "]").getJSONObject(0);
        assertEquals("Auth", authJson.getJSONObject("header").getString("op"));
        assertEquals("eyJjaGFs", authJson.getString("fcParams"));
        assertEquals("Aj4", authJson.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        assertEquals("c2ln", authJson.getString("signature"));
    }
}
