// libMSDK: the SDK's native core. It keeps the install id, the DID, the user's ids, the client
// version and the session, tracks the SDK's own events through DataReportManager, and starts the
// DID lookup. Every native is called from a Java thread, so each gets its JNIEnv from Java.
#include <jni.h>

#include <chrono>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <map>
#include <mutex>
#include <random>
#include <string>

namespace {

std::mutex lock;
std::string installId;
std::string did;
std::string accountId, roleId, zoneId;
std::string clientVersion;
std::string sessionId;
long long sessionStart = 0;
long long pauseTime = 0;

const char *INSTALL_ID_KEY = "msdk_install_uuid";

long long nowSeconds() {
    return std::chrono::duration_cast<std::chrono::seconds>(
            std::chrono::system_clock::now().time_since_epoch()).count();
}

std::string newId() {
    std::random_device device;
    std::mt19937_64 random(device());
    char text[40];
    unsigned long long a = random(), b = random();
    std::snprintf(text, sizeof text, "%08llx-%04llx-4%03llx-%04llx-%012llx", a >> 32, (a >> 16) & 0xffff,
                  a & 0xfff, (b >> 48 & 0x3fff) | 0x8000, b & 0xffffffffffffULL);
    return text;
}

std::string str(JNIEnv *env, jstring value) {
    if (value == nullptr) return "";
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

std::string quote(const std::string &value) {
    std::string out = "\"";
    for (char c : value) {
        switch (c) {
            case '"': out += "\\\""; break;
            case '\\': out += "\\\\"; break;
            case '\n': out += "\\n"; break;
            case '\r': out += "\\r"; break;
            case '\t': out += "\\t"; break;
            default:
                if (static_cast<unsigned char>(c) < 0x20) {
                    char hex[8];
                    std::snprintf(hex, sizeof hex, "\\u%04x", c);
                    out += hex;
                } else {
                    out += c;
                }
        }
    }
    return out + "\"";
}

// Calls the static getInstance() of a class and returns the instance and its class.
jobject singleton(JNIEnv *env, const char *className, jclass *out) {
    jclass cls = env->FindClass(className);
    if (cls == nullptr) {
        env->ExceptionClear();
        return nullptr;
    }
    std::string signature = std::string("()L") + className + ";";
    jmethodID getInstance = env->GetStaticMethodID(cls, "getInstance", signature.c_str());
    jobject object = getInstance == nullptr ? nullptr : env->CallStaticObjectMethod(cls, getInstance);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return nullptr;
    }
    if (out != nullptr) *out = cls;
    return object;
}

// Calls a void instance method of a singleton with string arguments (0 to 2).
void callSingleton(JNIEnv *env, const char *className, const char *method, const char *signature,
                   const std::string *a = nullptr, const std::string *b = nullptr) {
    jclass cls = nullptr;
    jobject object = singleton(env, className, &cls);
    if (object == nullptr) return;
    jmethodID id = env->GetMethodID(cls, method, signature);
    if (id != nullptr) {
        jstring ja = a ? env->NewStringUTF(a->c_str()) : nullptr;
        jstring jb = b ? env->NewStringUTF(b->c_str()) : nullptr;
        env->CallVoidMethod(object, id, ja, jb);
    }
    if (env->ExceptionCheck()) env->ExceptionClear();
}

std::string callStaticString(JNIEnv *env, const char *className, const char *method, const char *signature,
                             const std::string *arg = nullptr) {
    jclass cls = env->FindClass(className);
    if (cls == nullptr) {
        env->ExceptionClear();
        return "";
    }
    jmethodID id = env->GetStaticMethodID(cls, method, signature);
    jstring result = nullptr;
    if (id != nullptr) {
        jstring jarg = arg ? env->NewStringUTF(arg->c_str()) : nullptr;
        result = static_cast<jstring>(env->CallStaticObjectMethod(cls, id, jarg));
    }
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return "";
    }
    return str(env, result);
}

// Calls a void static method by name and signature with the given arguments.
void callStatic(JNIEnv *env, const char *className, const char *method, const char *signature, ...) {
    jclass cls = env->FindClass(className);
    if (cls == nullptr) {
        env->ExceptionClear();
        return;
    }
    jmethodID id = env->GetStaticMethodID(cls, method, signature);
    if (id != nullptr) {
        va_list args;
        va_start(args, signature);
        env->CallStaticVoidMethodV(cls, id, args);
        va_end(args);
    }
    if (env->ExceptionCheck()) env->ExceptionClear();
}

void track(JNIEnv *env, const std::string &name, const std::string &params) {
    callSingleton(env, "com/cynorix/msdk/core/datareport/DataReportManager", "trackEvent",
                  "(Ljava/lang/String;Ljava/lang/String;)V", &name, &params);
}

// Starts a session and tracks its launch; the caller holds no lock.
void launch(JNIEnv *env) {
    std::string params;
    {
        std::lock_guard<std::mutex> guard(lock);
        sessionId = newId();
        sessionStart = nowSeconds();
        params = "{\"session_id\":" + quote(sessionId) + ",\"install_uuid\":" + quote(installId) + "}";
    }
    track(env, "__launch_event__", params);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeInit(JNIEnv *env, jclass) {
    const char *config = "com/cynorix/msdk/core/config/AppConfigManager";
    std::string key = INSTALL_ID_KEY;
    std::string stored = callStaticString(env, config, "getAppStringValue", "(Ljava/lang/String;)Ljava/lang/String;", &key);
    bool firstStart = stored.empty();
    if (firstStart) {
        stored = newId();
        callStatic(env, config, "setAppStringValue", "(Ljava/lang/String;Ljava/lang/String;)V",
                   env->NewStringUTF(key.c_str()), env->NewStringUTF(stored.c_str()));
    }
    {
        std::lock_guard<std::mutex> guard(lock);
        installId = stored;
    }
    if (firstStart) {
        track(env, "__install_event__", "{\"install_uuid\":" + quote(stored) + "}");
    }
    launch(env);

    const char *didManager = "com/cynorix/msdk/DidManager";
    callSingleton(env, didManager, "init", "()V");
    jclass sharedClass = nullptr;
    jobject device = singleton(env, "com/cynorix/msdk/core/platform/ShareDeviceUtils", &sharedClass);
    std::string storedDid;
    if (device != nullptr) {
        jmethodID getDid = env->GetMethodID(sharedClass, "GetDid", "()Ljava/lang/String;");
        jstring value = static_cast<jstring>(env->CallObjectMethod(device, getDid));
        if (env->ExceptionCheck()) env->ExceptionClear();
        else storedDid = str(env, value);
    }
    if (storedDid.empty()) {
        callSingleton(env, didManager, "getDid", "()V");
    } else {
        {
            std::lock_guard<std::mutex> guard(lock);
            did = storedDid;
        }
        callSingleton(env, didManager, "uploadDid", "()V");
    }
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeOnApplicationPause(JNIEnv *env, jclass, jboolean paused) {
    if (paused) {
        {
            std::lock_guard<std::mutex> guard(lock);
            pauseTime = nowSeconds();
        }
        callSingleton(env, "com/cynorix/msdk/core/datareport/DataReportManager", "flushRecords", "()V");
        return;
    }
    std::string timeout = callStaticString(env, "com/cynorix/msdk/core/config/AppConfigManager", "getBackgroundTimeout",
                                           "()Ljava/lang/String;");
    long long limit = timeout.empty() ? 300 : std::atoll(timeout.c_str());
    std::string exitParams;
    {
        std::lock_guard<std::mutex> guard(lock);
        long long now = nowSeconds();
        if (pauseTime > 0 && now - pauseTime > limit) {
            exitParams = "{\"session_id\":" + quote(sessionId) + ",\"session_time\":" +
                         std::to_string(pauseTime - sessionStart) + "}";
        }
        pauseTime = 0;
    }
    if (!exitParams.empty()) {
        track(env, "__exit_event__", exitParams);
        launch(env);
    }
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeTrackAttributionEvent(JNIEnv *env, jclass, jstring name, jstring params) {
    track(env, str(env, name), str(env, params));
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeUpdateClientVersion(JNIEnv *env, jclass, jstring version) {
    std::string value = str(env, version);
    std::lock_guard<std::mutex> guard(lock);
    clientVersion = value;
}

// The core keeps the ids that the callback info and the purchase payload carry; the other user
// values reach the reports through MSDKUserInfoManager.
JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeSetUserDefault2(
        JNIEnv *env, jclass, jstring account, jstring role, jstring zone, jstring, jstring, jstring, jstring, jstring) {
    std::string values[] = {str(env, account), str(env, role), str(env, zone)};
    std::lock_guard<std::mutex> guard(lock);
    accountId = values[0];
    roleId = values[1];
    zoneId = values[2];
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_MSDKManager_nativeGetCallbackInfo(JNIEnv *env, jclass) {
    std::string info;
    {
        std::lock_guard<std::mutex> guard(lock);
        info = "{\"did\":" + quote(did) + ",\"install_uuid\":" + quote(installId) + ",\"account_id\":" + quote(accountId) +
               ",\"role_id\":" + quote(roleId) + ",\"zone_id\":" + quote(zoneId) + ",\"client_version\":" +
               quote(clientVersion) + "}";
    }
    return env->NewStringUTF(info.c_str());
}

// No event of this core depends on the "event" section or on the end of the DID lookup.
JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_config_AppConfigManager_nativeSetConfigEvent(JNIEnv *, jclass, jstring) {
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeGetInstallUUid(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    return env->NewStringUTF(installId.c_str());
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeGetDid(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    return env->NewStringUTF(did.c_str());
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDidCallback(JNIEnv *env, jobject, jstring value) {
    std::string newDid = str(env, value);
    std::lock_guard<std::mutex> guard(lock);
    did = newDid;
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDid(JNIEnv *, jobject) {
}

}  // extern "C"

// ---- In-app purchase: buy → order at the server → Play → receipt upload → consume → result.
namespace {

const char *IAP_MANAGER = "com/cynorix/msdk/iap/InAppPurchaseManager";
const char *IAP_NETWORK = "com/cynorix/msdk/iap/InAppPurchaseNetwork";
const int PURCHASE_SUCCEEDED = 300;
const int PURCHASE_FAILED = -300;
const int PURCHASE_STATE_ERROR = -355;
const int CODE_REQUEST_BUY_FAILED = 3002;
const int CODE_GP_ERROR = 3003;
const int CODE_UPLOAD_FAILED = 3004;
const int CODE_UNDEFINED = 5001;

// The product being bought, and its sub product.
std::string buyProductId, buySubProductId;
// Per pay id: the product that its purchase carries, and the sub product that was asked for with it.
std::map<std::string, std::string> productByPay, subProductByPay;

// Reads a value of a JSON object text through org.json; a missing key or bad text gives "" or
// fallback.
std::string jsonString(JNIEnv *env, const std::string &json, const char *key) {
    jclass cls = env->FindClass("org/json/JSONObject");
    jobject object = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(Ljava/lang/String;)V"), env->NewStringUTF(json.c_str()));
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return "";
    }
    jmethodID optString = env->GetMethodID(cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    return str(env, static_cast<jstring>(env->CallObjectMethod(object, optString, env->NewStringUTF(key))));
}

int jsonInt(JNIEnv *env, const std::string &json, const char *key, int fallback) {
    std::string value = jsonString(env, json, key);
    return value.empty() ? fallback : std::atoi(value.c_str());
}

// Ends the purchase: the result goes to the game and __purchase_event__ is tracked, naming the
// product of that pay id, or without one the product being bought.
void endPurchase(JNIEnv *env, int code, const std::string &message, const std::string &payId) {
    std::string productId;
    {
        std::lock_guard<std::mutex> guard(lock);
        productId = payId.empty() ? buyProductId : productByPay[payId];
    }
    callStatic(env, IAP_MANAGER, "Iab_purchaseCallback", "(ILjava/lang/String;)V", code, env->NewStringUTF(message.c_str()));
    track(env, "__purchase_event__", "{\"product_id\":" + quote(productId) + ",\"pay_id\":" + quote(payId) +
                                         ",\"code\":" + std::to_string(code) + ",\"msg\":" + quote(message) + "}");
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeBuy(JNIEnv *env, jclass, jstring productId, jstring subProductId) {
    std::string product = str(env, productId);
    if (product.empty()) return;
    {
        std::lock_guard<std::mutex> guard(lock);
        buyProductId = product;
        buySubProductId = str(env, subProductId);
    }
    callStatic(env, IAP_NETWORK, "requestBuy", "(Ljava/lang/String;)V", productId);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyCallback(JNIEnv *env, jclass, jstring payId) {
    std::string product, devLoad, pay = str(env, payId);
    {
        std::lock_guard<std::mutex> guard(lock);
        product = buyProductId;
        subProductByPay[pay] = buySubProductId;
        devLoad = "{\"z\":" + quote(zoneId) + ",\"r\":" + quote(roleId) + ",\"p\":" + quote(pay) + "}";
    }
    callStatic(env, IAP_MANAGER, "IAB_purchaseProduct", "(Ljava/lang/String;Ljava/lang/String;)V",
               env->NewStringUTF(product.c_str()), env->NewStringUTF(devLoad.c_str()));
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyFailedCallback(JNIEnv *env, jclass, jstring json) {
    endPurchase(env, CODE_REQUEST_BUY_FAILED, jsonString(env, str(env, json), "errorMsg"), "");
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeInAppPurchaseEvent(JNIEnv *env, jclass, jint tag, jint subTag, jstring desc) {
    std::string text = str(env, desc);
    if (tag == PURCHASE_SUCCEEDED) {
        std::string payload = jsonString(env, text, "developerPayload");
        std::string payId = jsonString(env, payload, "p");
        std::string sku = jsonString(env, text, "sku");
        std::string subProduct;
        {
            std::lock_guard<std::mutex> guard(lock);
            productByPay[payId] = sku;
            subProduct = subProductByPay[payId];
        }
        if (subTag == PURCHASE_STATE_ERROR) {
            endPurchase(env, CODE_GP_ERROR, "purchase not paid", payId);
            return;
        }
        const char *keys[] = {nullptr, nullptr, nullptr, "orderId", "localPrice", "localCurrency", "originalJson", "signature"};
        jstring args[8];
        for (int i = 0; i < 8; i++) {
            std::string value = i == 0 ? sku : i == 1 ? subProduct : i == 2 ? payId : jsonString(env, text, keys[i]);
            args[i] = env->NewStringUTF(value.c_str());
        }
        callStatic(env, IAP_NETWORK, "uploadReceipt",
                   "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                   "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                   args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
    } else if (tag == PURCHASE_FAILED) {
        std::string message = jsonString(env, text, "errorMsg");
        int code = jsonInt(env, text, "Code", CODE_UNDEFINED);
        endPurchase(env, code, message.empty() ? text : message, "");
    }
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptCallback(JNIEnv *env, jclass, jstring payId) {
    callStatic(env, IAP_MANAGER, "IAB_consumeProduct", "(Ljava/lang/String;)V", payId);
    endPurchase(env, PURCHASE_SUCCEEDED, str(env, payId), str(env, payId));
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptFailedCallback(JNIEnv *env, jclass, jstring json) {
    endPurchase(env, CODE_UPLOAD_FAILED, jsonString(env, str(env, json), "errorMsg"), "");
}

}  // extern "C"
