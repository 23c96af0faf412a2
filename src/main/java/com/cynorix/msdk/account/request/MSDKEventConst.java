/*
 * Defines the event names, JSON keys and step values for account analytics, plus helpers that
 * report login, cancellation, switch, bind and unbind outcomes. Each helper packs its arguments
 * into a JSONObject under its category's keys and hands the serialized text to trackEvent.
 * trackEvent logs the text and forwards it to the MSDKManager singleton, after which the helper
 * writes the same text to XLogger under a per-category key. Every helper catches Exception and
 * logs it through BaseUtil, so exceptions thrown while tracking do not propagate to the caller.
 */
package com.cynorix.msdk.account.request;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import org.json.JSONObject;

public class MSDKEventConst {

    /**
     * cat=__account_login_event__
     * 登录统计
     * resultCode:
     * 1：成功
     * 0：失败
     * resultMessage：若不成功，原因是什么
     * login_method: 登录方式："autologin"
     * login_result_code：返回码
     * login_result_message：返回信息
     */
    public static final String EVENT_ACCOUNT_LOGIN = "__account_login_event__";
    /**
     * Keys inside the login event payload; CONST_LOGIN_METHOD_AUTO is the method value that the
     * documentation above lists.
     */
    public static final String EVENT_LOGIN_METHOD = "login_method";
    public static final String EVENT_LOGIN_RESULT_CODE = "login_result_code";
    public static final String EVENT_LOGIN_RESULT_MESSAGE = "login_result_message";
    public static final String CONST_LOGIN_METHOD_AUTO = "autologin";


    /**
     * cat=__account_cancellation_event__
     * 注销统计
     * cancellation_step：
     *  1：请求注销
     *  2：查询注销
     *  3：取消注销
     * cancellation_result_code：返回码
     * cancellation_result_message：返回信息
     */
    public static final String EVENT_ACCOUNT_CANCELLATION = "__account_cancellation_event__";
    public static final String EVENT_ACCOUNT_CANCELLATION_SETP = "cancellation_step";
    public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_CODE = "cancellation_result_code";
    public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_MSG = "cancellation_result_message";
    /**
     * Values for the cancellation_step key, in the same order as the documented steps: request,
     * query, cancel.
     */
    public static final int CONST_CANCELLATION_STEP_REQUEST = 1;
    public static final int CONST_CANCELLATION_STEP_QUERY = 2;
    public static final int CONST_CANCELLATION_STEP_CANCEL = 3;

    /**
     * cat=__account_switch_event__
     */
    public static final String EVENT_ACCOUNT_SWITCH = "__account_switch_event__";
    /**
     * The switch payload uses these three keys; no constants for switch_type values are defined
     * here, so callers supply the int.
     */
    public static final String EVENT_ACCOUNT_SWITCH_TYPE = "switch_type";
    public static final String EVENT_ACCOUNT_SWITCH_CODE = "switch_result_code";
    public static final String EVENT_ACCOUNT_SWITCH_MSG = "switch_result_message";

    /**
     * cat=__account_bind_event__
     * bind_step：
     *      1：第三方授权
     *      2：API
     */
    public static final String EVENT_ACCOUNT_BIND = "__account_bind_event__";
    public static final String EVENT_ACCOUNT_BIND_TYPE = "bind_type";
    public static final String EVENT_ACCOUNT_BIND_STEP = "bind_step";
    public static final String EVENT_ACCOUNT_BIND_RESULT_CODE = "bind_result_code";
    public static final String EVENT_ACCOUNT_BIND_RESULT_MSG = "bind_result_message";
    /**
     * Values for bind_step: 1 for the third-party authorization stage and 2 for the API call,
     * matching the comment above; the unbind pair below uses the same numbering.
     */
    public static final int CONST_ACCOUNT_BINDING_STEP_THIRD = 1;
    public static final int CONST_ACCOUNT_BINDING_STEP_API = 2;


    /**
     * cat=__account_unbind_event__
     * unbind_step:
     *      1:第三方授权
     *      2:API
     */
    public static final String EVENT_ACCOUNT_UNBIND = "__account_unbind_event__";
    public static final String EVENT_ACCOUNT_UNBIND_TYPE = "unbind_type";
    public static final String EVENT_ACCOUNT_UNBIND_STEP = "unbind_step";
    public static final String EVENT_ACCOUNT_UNBIND_RESULT_CODE = "unbind_result_code";
    public static final String EVENT_ACCOUNT_UNBIND_RESULT_MSG = "unbind_result_message";
    public static final int CONST_ACCOUNT_UNBINDING_STEP_THIRD = 1;
    public static final int CONST_ACCOUNT_UNBINDING_STEP_API = 2;


    // Useful Const
    public static final int RESULT_SUCCESS = 1;
    /**
     * Shared result codes, matching the login event's documented 1 for success and 0 for failure.
     */
    public static final int RESULT_FAILED = 0;


    /**
     * XLog keys
     */
    public static final String XLOG_INIT_ACCOUNT = "init_account";
    /**
     * Keys passed as the first argument to XLogger.d; each tracking helper below pairs with one of
     * them.
     */
    public static final String XLOG_INIT_GOOGLEPLAY = "init_googleplay";
    public static final String XLOG_INIT_FACEBOOK = "init_facebook";
    public static final String XLOG_INIT_TIKTOK = "init_tiktok";
    public static final String XLOG_LOGIN_AUTO = "login_auto";
    public static final String XLOG_ACCOUNT_INFO = "account_info";
    public static final String XLOG_ACCOUNT_SWITCH = "account_switch";
    public static final String XLOG_ACCOUNT_BIND = "account_bind";
    public static final String XLOG_ACCOUNT_UNBIND = "account_unbind";
    public static final String XLOG_ACCOUNT_CANCELLATION = "account_cancellation";


    /**
     * trackEventLogin(CONST_LOGIN_METHOD_AUTO, RESULT_SUCCESS, "ok") builds
     * {"login_method":"autologin","login_result_code":1,"login_result_message":"ok"}; a null
     * method or msg makes org.json drop that key instead of writing null.
     */
    public static void trackEventLogin(String method, int code, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_LOGIN_METHOD, method);
            jsonObject.put(EVENT_LOGIN_RESULT_CODE, code);
            jsonObject.put(EVENT_LOGIN_RESULT_MESSAGE, msg);
            // trackEvent runs before XLogger, so if forwarding throws, the XLogger line is skipped
            // and only the BaseUtil error log appears.
            trackEvent(EVENT_ACCOUNT_LOGIN, jsonObject.toString());
            XLogger.d(XLOG_LOGIN_AUTO, jsonObject.toString());
        } catch (Exception e) {
            // The tag is the Class object's toString text, which is "class " plus the qualified
            // name; only the exception's toString is logged, without a stack trace.
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), e.toString());
        }
    }

    /**
     * Same shape as the login helper; step is meant to be one of the CONST_CANCELLATION_STEP
     * values, though any int is written as given.
     */
    public static void trackEventCancellation(int step, int code, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_ACCOUNT_CANCELLATION_SETP, step);
            jsonObject.put(EVENT_ACCOUNT_CANCELLATION_RESULT_CODE, code);
            jsonObject.put(EVENT_ACCOUNT_CANCELLATION_RESULT_MSG, message);
            trackEvent(EVENT_ACCOUNT_CANCELLATION, jsonObject.toString());
            XLogger.d(XLOG_ACCOUNT_CANCELLATION, jsonObject.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), e.toString());
        }

    }

    /**
     * type goes out as a raw int under switch_type, with no range check here.
     */
    public static void trackEventAccountSwitch(int type, int code, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_ACCOUNT_SWITCH_TYPE, type);
            jsonObject.put(EVENT_ACCOUNT_SWITCH_CODE, code);
            jsonObject.put(EVENT_ACCOUNT_SWITCH_MSG, message);
            trackEvent(EVENT_ACCOUNT_SWITCH, jsonObject.toString());
            XLogger.d(XLOG_ACCOUNT_SWITCH, jsonObject.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), e.toString());
        }
    }

    /**
     * Bind payloads carry four keys, with step taken from CONST_ACCOUNT_BINDING_STEP_THIRD or
     * CONST_ACCOUNT_BINDING_STEP_API.
     */
    public static void trackEventAccountBind(int type, int step, int code, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_ACCOUNT_BIND_TYPE, type);
            jsonObject.put(EVENT_ACCOUNT_BIND_STEP, step);
            jsonObject.put(EVENT_ACCOUNT_BIND_RESULT_CODE, code);
            jsonObject.put(EVENT_ACCOUNT_BIND_RESULT_MSG, message);
            trackEvent(EVENT_ACCOUNT_BIND, jsonObject.toString());
            XLogger.d(XLOG_ACCOUNT_BIND, jsonObject.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), e.toString());
        }
    }

    /**
     * Mirrors trackEventAccountBind but writes the unbind keys and logs under account_unbind.
     */
    public static void trackEventAccountUnBind(int type, int step, int code, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_ACCOUNT_UNBIND_TYPE, type);
            jsonObject.put(EVENT_ACCOUNT_UNBIND_STEP, step);
            jsonObject.put(EVENT_ACCOUNT_UNBIND_RESULT_CODE, code);
            jsonObject.put(EVENT_ACCOUNT_UNBIND_RESULT_MSG, message);
            trackEvent(EVENT_ACCOUNT_UNBIND, jsonObject.toString());
            XLogger.d(XLOG_ACCOUNT_UNBIND, jsonObject.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), e.toString());
        }
    }

    /**
     * Event tracking
     *
     * @param eventName event name
     * @param eventData event data
     */
    public static void trackEvent(String eventName, String eventData) {
        // Logs the pair at debug level before forwarding; eventData is already serialized JSON
        // text, not an object.
        BaseUtil.MSDKLogD(MSDKEventConst.class.toString(), "eventName:" + eventName + " eventDesc:" + eventData);
        // Any exception from the singleton propagates to the helper that called this, where its
        // catch block logs it.
        MSDKManager.getInstance().trackEvent(eventName, eventData);
    }
}
