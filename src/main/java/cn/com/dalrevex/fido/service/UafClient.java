/*
 * Maps each ASM request onto one authenticator command and back. process picks the command from
 * the request's set, sends it through AuthenticatorService, and then parses the answer with the
 * response class for the same set. Registration saves a key handle to FidoStorage after success.
 * Deregistration reads storage before its command is built and removes the entry afterwards.
 */
package cn.com.dalrevex.fido.service;

import android.content.Context;

import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorResetResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorStatusResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.DeviceInfoCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.FlagsCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.GetInfoResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.PingCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_INFO;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_METADATA;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.model.AuthenticatorList;
import cn.com.dalrevex.fido.storage.FidoStorage;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.Utility;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ASM layer over the local authenticator: takes a request (CodecUtils with the command code in
 * authenticatorSet and the command in payload), runs it as command 0x3401 + the code's ordinal on
 * AuthenticatorService, and answers with the status and the parsed response. It keeps the key
 * handles of the keys it registers (FidoStorage), and the user name of a key for Deregister.
 * Register and Authenticate wait for the fingerprint screen, so they must not run on the main thread.
 */
public final class UafClient {
    private final AuthenticatorService service;
    private final FidoStorage storage;

    /**
     * Both helpers get the application context, so they do not hold on to a shorter-lived context
     * such as an Activity.
     */
    public UafClient(Context context) {
        service = new AuthenticatorService(context.getApplicationContext());
        storage = new FidoStorage(context.getApplicationContext());
    }

    /** Never returns null; a request the authenticator does not answer gets status 1 (error). */
    public CodecUtils process(CodecUtils request) {
        // The result starts as an error carrying the request's set, so each early return below
        // already reports status 1.
        CodecUtils result = new CodecUtils();
        result.authenticatorSet = request.authenticatorSet;
        result.version = KeyUtils.getLatestVersion();
        result.statusCode = 1;
        byte[] command;
        // Only the five sets below are sent; any other set returns the preset error without
        // calling the service.
        switch (request.authenticatorSet) {
            case GetInfo:
                // GetInfo ignores request.payload and always sends a fresh PingCommand.
                command = new PingCommand().serialize();
                break;
            case Register:
                // The payload must be the class cast here for its set, or the cast throws
                // ClassCastException.
                command = ((RegisterCommand) request.payload).serialize();
                break;
            case Authenticate:
                command = ((SignCommand) request.payload).serialize();
                break;
            case Deregister:
                DeviceInfoCommand dereg = (DeviceInfoCommand) request.payload;
                // Fills in the key's user name. When extensionId is empty, the first stored entry
                // whose keyID equals title supplies its userName, and later matches leave it
                // unchanged. This changes the caller's DeviceInfoCommand in place.
                for (JSONObject entry : storage.findKeyHandles(dereg.flags, dereg.label)) {
                    if (!CodecUtils.isNotEmpty(dereg.extensionId) && entry.getString("keyID").equals(dereg.title)) {
                        dereg.extensionId = entry.getString("userName");
                    }
                }
                command = dereg.serialize();
                break;
            case OpenSettings:
                command = ((FlagsCommand) request.payload).serialize();
                break;
            default:
                return result;
        }
        // The command code is 0x3401 plus the set's ordinal. If GetInfo is the first constant it
        // goes out as 0x3401 and the next as 0x3402, so reordering the enum changes every code.
        byte[] answer = service.processCommand(command, 0x3401 + request.authenticatorSet.ordinal());
        // No answer from the authenticator keeps the preset status 1.
        if (answer == null) {
            return result;
        }
        switch (request.authenticatorSet) {
            case GetInfo:
                GetInfoResponse info = new GetInfoResponse();
                info.deserialize(answer);
                result.statusCode = info.resultCode;
                result.payload = toAuthenticatorList(info);
                break;
            case Register:
                RegisterResponse registered = new RegisterResponse();
                registered.deserialize(answer);
                RegisterCommand reg = (RegisterCommand) request.payload;
                // The key handle is saved only when the authenticator reports status 0 and returns
                // a handle.
                if (registered.statusCode == 0 && registered.keyHandle != null) {
                    // the key ID as the KRD carries it, base64url as the server sees it
                    String keyID = CodecUtils.base64EncodeBytes(
                            Utility.strToByte(CryptoTools.sha256Hex(registered.keyHandle).substring(0, 32)));
                    // The key ID is computed from the key handle alone, so the same handle always
                    // yields the same stored ID.
                    storage.saveKeyHandle(reg.authenticatorIndex, reg.appID, keyID, registered.keyHandle, reg.userName);
                }
                result.statusCode = registered.statusCode;
                result.payload = registered;
                break;
            case Authenticate:
                SignResponse signed = new SignResponse();
                signed.deserialize(answer);
                result.statusCode = signed.statusCode;
                result.payload = signed;
                break;
            case Deregister:
                AuthenticatorStatusResponse status = new AuthenticatorStatusResponse();
                status.deserialize(answer);
                DeviceInfoCommand dereg = (DeviceInfoCommand) request.payload;
                // The stored entry is removed whatever resultCode the answer carries.
                storage.removeKeyHandle(dereg.flags, dereg.title);
                result.statusCode = status.resultCode;
                result.payload = status;
                break;
            // Only OpenSettings reaches this branch, since the first switch returns early for
            // every set it does not name.
            default:
                AuthenticatorResetResponse reset = new AuthenticatorResetResponse();
                reset.deserialize(answer);
                result.statusCode = reset.resultCode;
                result.payload = reset;
                break;
        }
        return result;
    }

    /**
     * Never returns null: a response with no authenticator infos gives an empty list.
     */
    private static AuthenticatorList toAuthenticatorList(GetInfoResponse response) {
        AuthenticatorList list = new AuthenticatorList();
        list.authenticators = new ArrayList<>();
        List<TAG_AUTHENTICATOR_INFO> infos = response.authenticatorInfos;
        if (infos == null) {
            return list;
        }
        for (TAG_AUTHENTICATOR_INFO tag : infos) {
            AuthenticatorInfo info = new AuthenticatorInfo();
            // Masking keeps the low 8 bits as a non-negative value, so an index of -1 becomes 255.
            info.authenticatorIndex = (short) (tag.authenticatorIndex & 0xFF);
            info.aaid = tag.aaid;
            info.assertionScheme = tag.assertionScheme;
            info.tcDisplayContentType = tag.tcDisplayContentType;
            info.attestationTypes = tag.attestationType;
            info.supportedExtensionIDs = tag.supportedExtensionID;
            TAG_AUTHENTICATOR_METADATA metadata = tag.authenticatorMetadata;
            if (metadata != null) {
                info.authenticationAlgorithm = metadata.authenticationAlg;
                // Likewise keeps the low 16 bits: -1 becomes 65535.
                info.userVerification = metadata.userVerification & 0xFFFF;
                info.keyProtection = metadata.keyProtection;
                info.matcherProtection = metadata.matcherProtection;
                info.tcDisplay = metadata.tcDisplay;
                // Bit 0 of authenticatorType marks second-factor-only and bit 1 marks roaming; a
                // type of 3 sets both.
                info.isSecondFactorOnly = (metadata.authenticatorType & 1) != 0;
                info.isRoamingAuthenticator = (metadata.authenticatorType & 2) != 0;
            }
            // attachmentHint is 1 for every entry, whatever the metadata says.
            info.attachmentHint = 1;
            info.title = title(tag.aaid);
            list.authenticators.add(info);
        }
        return list;
    }

    private static String title(String aaid) {
        // The type is the text after the first '#', or the whole AAID when there is none, since
        // indexOf returns -1 and adding 1 gives 0. A null AAID gives an empty type, which matches
        // no case, so the title returned is null.
        String type = aaid == null ? "" : aaid.substring(aaid.indexOf('#') + 1);
        // Example: a type of 1201 ends in 201 and starts with 1, giving 指纹签章; 0201 gives 指纹.
        if (type.endsWith("001") || type.endsWith("201") || type.endsWith("202")) {
            return type.startsWith("1") ? "指纹签章" : "指纹";
        }
        // Only the exact types 0003 and 0004 get their own titles; any other type falls back to
        // the full AAID.
        return "0003".equals(type) ? "口令" : "0004".equals(type) ? "手势" : aaid;
    }
}
