/*
 * Packs up to three arguments and a kind code into one Runnable, so a single class can carry
 * several different deferred jobs to a thread or handler. Kinds 0 and 1 forward a WebViewClient
 * callback to the Dart side over a Flutter BasicMessageChannel, but only when the client is
 * registered in the instance manager. Kind 2 looks up an emoji font provider, points its query
 * executor at the supplied pool and starts a font query, failing the continuation helper on any
 * error. Kind 3 initializes the speech engine from stored preferences, then either replays saved
 * text as a kind 4 task or posts a follow-up dispatch. Kinds 4 and 5 speak text, and every other
 * kind delegates to the push channel.
 */
package app.channel;

public final class CallbackTask implements java.lang.Runnable {
    /**
     * Selects the branch in run. Values 0 to 5 have their own branches, and every other value
     * falls through to the default push-channel call.
     */
    public final int kind;
    /**
     * The three payload slots have no fixed type. Each branch casts them, so a kind paired with
     * the wrong objects fails with ClassCastException when run, not when the task is built.
     */
    public final java.lang.Object first;
    public final java.lang.Object second;
    public final java.lang.Object third;

    /**
     * The kind comes last in the argument list even though it is the first field. Callers must
     * match the argument order to the casts in the chosen branch; kind 4, for example, expects
     * (TtsManager, Context, String).
     */
    public CallbackTask(java.lang.Object first, java.lang.Object second, java.lang.Object third,
            int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final BridgeWebViewClient wc = (BridgeWebViewClient) this.first;
                final android.webkit.WebView wv = (android.webkit.WebView) this.second;
                final android.webkit.ClientCertRequest req = (android.webkit.ClientCertRequest) this.third;
                final WebViewClientState pigeon = wc.api;
                // Handler code 3 is wrapped in the ReplyAdapter. Because run returns right after
                // send, the reply from the Dart side is handled asynchronously.
                ResultHandler handler = new ResultHandler(3);
                pigeon.getClass();
                // A null view or request throws here, before the registrar is touched or any
                // message is built.
                kotlin.jvm.internal.Intrinsics.checkNotNull(wv, "viewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNull(req, "requestArg");
                final InstanceManagerApi manager = pigeon.registrar;
                manager.getClass();
                // An unregistered client is only logged and nothing is sent, so the Dart side
                // never sees this event.
                if (!manager.instanceManager.containsInstance(wc)) {
                    app.errors.ErrorLogger.logError("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    // A new channel is built on each call from the registrar's messenger and
                    // codec. The channel name must match the one the Dart side listens on.
                    final io.flutter.plugin.common.BasicMessageChannel<Object> basicMessageChannel = new io.flutter.plugin.common.BasicMessageChannel<>(manager.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest", manager.codec(), null);
                    // The list order client, view, request is the argument order the receiver
                    // gets.
                    basicMessageChannel.send(java.util.Arrays.asList(wc, wv, req), new ReplyAdapter(26, handler));
                }
                return;
            case 1:
                // This is the same flow as kind 0, but for requestLoading, with a
                // WebResourceRequest as the third argument and reply adapter code 27.
                final BridgeWebViewClient wc2 = (BridgeWebViewClient) this.first;
                final android.webkit.WebView wv2 = (android.webkit.WebView) this.second;
                final android.webkit.WebResourceRequest req2 = (android.webkit.WebResourceRequest) this.third;
                final WebViewClientState pigeon2 = wc2.api;
                ResultHandler handler2 = new ResultHandler(3);
                pigeon2.getClass();
                kotlin.jvm.internal.Intrinsics.checkNotNull(wv2, "webViewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNull(req2, "requestArg");
                final InstanceManagerApi manager2 = pigeon2.registrar;
                manager2.getClass();
                if (!manager2.instanceManager.containsInstance(wc2)) {
                    app.errors.ErrorLogger.logError("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
                } else {
                    final io.flutter.plugin.common.BasicMessageChannel<Object> basicMessageChannel3 = new io.flutter.plugin.common.BasicMessageChannel<>(manager2.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", manager2.codec(), null);
                    basicMessageChannel3.send(java.util.Arrays.asList(wc2, wv2, req2), new ReplyAdapter(27, handler2));
                }
                return;
            case 2:
                final app.fonts.FontRequestHolder request = (app.fonts.FontRequestHolder) this.first;
                final app.concurrent.ContinuationHelper helper = (app.concurrent.ContinuationHelper) this.second;
                java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) this.third;
                try {
                    // find returns null when no provider matches the request's id. That case is
                    // turned into an exception so the catch below handles it like any other
                    // failure.
                    final app.emoji.FontProviderEntry entry = app.providers.FontProviderRegistry.find(request.providerId);
                    if (entry == null) {
                        throw new java.lang.RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    final app.emoji.FontProvider provider = entry.provider;
                    // The executor is stored under the provider's own lock, so code that reads
                    // queryExecutor through that lock sees it before the query below starts.
                    synchronized (provider.lock) {
                        provider.queryExecutor = executor;
                    }
                    // The callback receives the same helper and executor, linking the query result
                    // back to the continuation that started this task.
                    entry.provider.query(new app.emoji.FontRequestCallback(helper, executor));
                } catch (java.lang.Throwable e) {
                    helper.fail(e);
                    executor.shutdown();
                }
                return;
            case 3:
                final app.tts.TtsManager tm = (app.tts.TtsManager) this.first;
                final android.content.Context context = (android.content.Context) this.second;
                final app.plugin.bridge.ResultCallback resultCallback = (app.plugin.bridge.ResultCallback) this.third;
                // The retry counter is reset and speech is marked unavailable before starting, so
                // the engine reads as not ready until the return code below is 0.
                tm.initRetries = 0;
                app.tts.TtsSettings.available = false;
                // The model path is read and the asset data copied before initialize, because the
                // workspace path goes into the init parameters.
                java.lang.String dir = com.alibaba.idst.nui.CommonUtils.getModelPath(context);
                com.alibaba.idst.nui.CommonUtils.copyAssetsData(context);
                final com.alibaba.idst.nui.NativeNui nuiEngine = tm.nuiEngine;
                app.tts.NuiInitCallback nuiInitCallback = new app.tts.NuiInitCallback(tm, context, resultCallback);
                // A null context leaves the preferences null, and String.valueOf then yields the
                // text "null". So the token and device id are never Java null, while a missing key
                // gives an empty string.
                android.content.SharedPreferences sharedPreferences = null;
                if (context != null) {
                    sharedPreferences = context.getSharedPreferences("lsy", 0);
                }
                java.lang.String speakToken = java.lang.String.valueOf(sharedPreferences != null ? sharedPreferences.getString("speakToken", "") : null);
                java.lang.String deviceId = java.lang.String.valueOf(sharedPreferences != null ? sharedPreferences.getString("deviceId", "") : null);
                // The engine takes its configuration as one JSON string holding the token, device
                // id and workspace directory read above.
                com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                obj.put("app_key", "YOUR_APP_KEY");
                obj.put("token", speakToken);
                obj.put("device_id", deviceId);
                obj.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
                obj.put("workspace", dir);
                obj.put("mode_type", "2");
                java.lang.String initParams = obj.toJSONString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(initParams, "toJSONString(...)");
                // ret is 0 on success. Any other value is an error code that is mapped to a tip
                // below.
                int ret = nuiEngine.tts_initialize(nuiInitCallback, initParams, com.alibaba.idst.nui.Constants.LogLevel.LOG_LEVEL_VERBOSE, true);
                // These speech parameters are applied whether or not initialization succeeded.
                tm.nuiEngine.setparamTts("font_name", "xiaoyun");
                tm.nuiEngine.setparamTts("sample_rate", "16000");
                tm.nuiEngine.setparamTts("volume", "1.0");
                tm.nuiEngine.setparamTts("enable_subtitle", "1");
                tm.nuiEngine.setparamTts("enable_audio_decoder", "1");
                tm.nuiEngine.setparamTts("speed_level", "0.8");
                // On success the ready flags are set, the pending refresh timeout is removed and a
                // state reset is posted to the main handler.
                if (ret == 0) {
                    app.tts.TtsSettings.available = true;
                    app.tts.TtsSettings.initialized = true;
                    tm.initializing = false;
                    tm.refreshPending = false;
                    tm.mainHandler.removeCallbacks(tm.refreshTimeout);
                    tm.mainHandler.post(new app.tts.TtsStateReset());
                    java.util.ArrayList callbacks = null;
                    // The pending list is copied and cleared under the manager's lock, so the loop
                    // below walks a private snapshot while new callbacks go into the emptied list.
                    synchronized (tm) {
                        callbacks = new java.util.ArrayList(tm.pendingCallbacks);
                        tm.pendingCallbacks.clear();
                    }
                    java.util.Iterator it = callbacks.iterator();
                    while (it.hasNext()) {
                        app.plugin.bridge.ResultCallback callback = (app.plugin.bridge.ResultCallback) it.next();
                        // the queued callbacks are only null-checked here
                        callback.getClass();
                    }
                    // Text saved while initialization was under way is replayed once: retryText is
                    // cleared and busy is set before posting a kind 4 task that speaks it with the
                    // same context.
                    java.lang.String pendingText = tm.retryText;
                    if (pendingText != null) {
                        tm.retryText = null;
                        synchronized (tm) {
                            tm.busy = true;
                        }
                        tm.mainHandler.post(new CallbackTask(tm, context, pendingText, 4));
                    } else {
                        // When there is nothing to replay, a DispatchTask with code 6 is posted
                        // instead.
                        tm.mainHandler.post(new app.tasks.DispatchTask(6, tm, context));
                    }
                } else {
                    // On failure, the message joins a formatted prefix with a tip chosen by ret.
                    // Any code not listed below keeps this default tip.
                    java.lang.String prefix = app.errors.ErrorLogger.formatError(ret, "错误码:");
                    java.lang.String tip = " 未知错误信息, 请查看官网错误码和运行日志确认问题.";
                    // Codes are matched exactly. For example, ret 140008 selects its own tip,
                    // while an unlisted value such as 12345 keeps the default.
                    switch (ret) {
                        case 140001:
                            tip = " 错误信息: 引擎未创建, 请检查是否成功初始化, 详情可查看运行日志.";
                            break;
                        case 140008:
                            tip = " 错误信息: 鉴权失败, 请关注日志中详细失败原因.";
                            break;
                        case 140011:
                            tip = " 错误信息: 当前方法调用不符合当前状态, 比如在未初始化情况下调用pause接口.";
                            break;
                        case 140013:
                            tip = " 错误信息: 当前方法调用不符合当前状态, 比如在未初始化情况下调用pause/release等接口.";
                            break;
                        case 140900:
                            tip = " 错误信息: tts引擎初始化失败, 请检查资源路径和资源文件是否正确.";
                            break;
                        case 140901:
                            tip = " 错误信息: tts引擎初始化失败, 请检查使用的SDK是否支持离线语音合成功能.";
                            break;
                        case 140903:
                            tip = " 错误信息: tts引擎任务创建失败, 请检查资源路径和资源文件是否正确.";
                            break;
                        case 140908:
                            tip = " 错误信息: 发音人资源无法获得正确采样率, 请检查发音人资源是否正确.";
                            break;
                        case 140910:
                            tip = " 错误信息: 发音人资源路径无效, 请检查发音人资源文件路径是否正确.";
                            break;
                        case 240002:
                            tip = " 错误信息: 设置的参数不正确, 比如设置json参数格式不对, 设置的文件无效等.";
                            break;
                        case 240005:
                            if ("init" == "init") {
                                tip = " 错误信息: 请检查appkey、akId、akSecret、url等初始化参数是否无效或空.";
                            } else {
                                tip = " 错误信息: 传入参数无效, 请检查参数正确性.";
                            }
                            break;
                        case 240008:
                            tip = " 错误信息: SDK内部核心引擎未成功初始化.";
                            break;
                        case 240011:
                            tip = " 错误信息: SDK未成功初始化.";
                            break;
                        case 240040:
                            tip = " 错误信息: 本地引擎初始化失败，可能是资源文件(如kws.bin)损坏.";
                            break;
                        case 240052:
                            tip = " 错误信息: 2s未传入音频数据，请检查录音相关代码、权限或录音模块是否被其他应用占用.";
                            break;
                        case 240063:
                            tip = " 错误信息: SSL错误，可能为SSL建连失败。比如token无效或者过期，或SSL证书校验失败(可升级到最新版)等等，具体查日志确认.";
                            break;
                        case 240068:
                            tip = " 错误信息: 403 Forbidden, token无效或者过期.";
                            break;
                        case 240070:
                            tip = " 错误信息: 鉴权失败, 请查看日志确定具体问题, 特别是关注日志 E/iDST::ErrMgr: errcode=.";
                            break;
                        case 240072:
                            tip = " 错误信息: 录音文件识别传入的录音文件不存在.";
                            break;
                        case 240073:
                            tip = " 错误信息: 录音文件识别传入的参数错误, 比如audio_address不存在或file_path不存在或其他参数错误.";
                            break;
                        case 240075:
                            tip = " 错误信息: 录音文件识别失败，比如账号无权限等.";
                            break;
                        case 999999:
                            tip = " 错误信息: 库加载失败, 可能是库不支持当前activity, 或库加载时崩溃, 可详细查看日志判断.";
                            break;
                        case 10000016:
                            // For this code the tip depends on TokenChecker.matches against the
                            // fixed text "init". The 403 pattern is tried first, then the 404
                            // pattern, then a general tip.
                            if (app.text.TokenChecker.matches("init", "403 Forbidden")) {
                                tip = " 错误信息: 流式语音合成未成功连接服务, 请检查设置的账号临时凭证.";
                            } else if (app.text.TokenChecker.matches("init", "404 Forbidden")) {
                                tip = " 错误信息: 流式语音合成未成功连接服务, 请检查设置的服务地址URL.";
                            } else {
                                tip = " 错误信息: 流式语音合成未成功连接服务, 请检查设置的参数及服务地址.";
                            }
                            break;
                        case 40000004:
                            tip = " 错误信息: 长时间未收到指令或音频.";
                            break;
                        case 40000010:
                            tip = " 错误信息: 此账号试用期已过, 请开通商用版或检查账号权限.";
                            break;
                        case 41010105:
                            tip = " 错误信息: 长时间未收到人声，触发静音超时.";
                            break;
                        case 144002:
                            tip = " 错误信息: 若发生于语音合成, 可能为传入文本超过16KB. 可升级到最新版本, 具体查看日志确认.";
                            break;
                        case 144003:
                            tip = " 错误信息: token过期或无效, 请检查token是否有效.";
                            break;
                        case 144004:
                            tip = " 错误信息: 语音合成超时, 具体查看日志确认.";
                            break;
                        case 144006:
                            tip = " 错误信息: 云端返回未分类错误, 请看详细的错误信息.";
                            break;
                        case 144103:
                            tip = " 错误信息: 设置参数无效, 请参考接口文档检查参数是否正确, 也可通过task_id咨询客服.";
                            break;
                        case 144505:
                            tip = " 错误信息: 流式语音合成未成功连接服务, 请检查设置参数及服务地址.";
                            break;
                        case 170008:
                            tip = " 错误信息: 鉴权成功, 但是存储鉴权信息的文件路径不存在或无权限.";
                            break;
                        case 170806:
                            tip = " 错误信息: 请设置SecurityToken.";
                            break;
                        case 170807:
                            tip = " 错误信息: SecurityToken过期或无效, 请检查SecurityToken是否有效.";
                            break;
                    }
                    // For example, ret 140008 gives "TTS init failed: ret=140008, msg=" followed
                    // by the combined prefix and tip.
                    java.lang.String message = "TTS init failed: ret=" + ret + ", msg=" + app.errors.ErrorLogger.combine(prefix, tip);
                    kotlin.jvm.internal.Intrinsics.checkNotNull(message, "msg");
                    // The failure path clears initializing and posts the same state reset. It
                    // leaves available false and does not touch the pending callbacks or
                    // retryText.
                    tm.initializing = false;
                    tm.mainHandler.post(new app.tts.TtsStateReset());
                    io.flutter.plugin.common.MethodChannel errBc = app.hooks.AppHooks.errorChannel;
                    // The error channel may be unset. When it is set, the Dart side is told
                    // through speakErrorChannel with no arguments and no reply handler.
                    if (errBc != null) {
                        errBc.invokeMethod("speakErrorChannel", null, null);
                    }
                }
                return;
            case 4:
                ((app.tts.TtsManager) this.first).speak((android.content.Context) this.second, (java.lang.String) this.third);
                return;
            case 5:
                ((app.tts.TtsManager) this.first).speak((android.content.Context) this.second, ((app.runtime.QueuedText) this.third).text);
                return;
            default:
                // Every other kind, including negative values, hands the three objects to the push
                // channel's static c method.
                com.alibaba.sdk.android.push.agoo.AgooChannel.c((com.alibaba.sdk.android.push.agoo.AgooChannel) this.first, (android.content.Context) this.second, (com.alibaba.sdk.android.push.agoo.AgooChannel.c_2) this.third);
                return;
        }
    }
}
