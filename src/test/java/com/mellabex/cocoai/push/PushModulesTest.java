/*
 * Checks the vendor push modules (Getui, Huawei, Honor, Oppo) end to end under Robolectric. Each
 * register promise is checked for its value, then the services the module asked to start are taken
 * from Robolectric's queue with next() and run with start(), and their effects are read back as
 * events emitted to JS (event) or as log lines (logged). The last test resolves each SDK action
 * through the app's manifest and feeds a message to the declared service. next() consumes the
 * queue, so the expected services must be listed in the order the app started them.
 */
package com.mellabex.cocoai.push;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;
import com.mellabex.cocoai.AppHarness;
import com.mellabex.cocoai.push.getui.GetuiIntentService;
import com.mellabex.cocoai.push.getui.GetuiMessageService;
import com.mellabex.cocoai.push.getui.GetuiPushModule;
import com.mellabex.cocoai.push.honor.HonorPushModule;
import com.mellabex.cocoai.push.honor.MyHonorMessageService;
import com.mellabex.cocoai.push.huawei.HuaweiMessageService;
import com.mellabex.cocoai.push.huawei.HuaweiPushModule;
import com.mellabex.cocoai.push.oppo.OppoMessageReceiver;
import com.mellabex.cocoai.push.oppo.OppoPushModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushModulesTest extends AppHarness {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void getuiRegisterSendsTheClientIdFromItsServicesToJs() {
    GetuiPushModule getui = module("GetuiPushModule");
    // Getui resolves 1, and it has to start its message service before its intent service, since
    // next() checks each in turn. The regId it emits must be 32 lowercase hex characters.
    assertEquals(1, call(getui::register).value);
    start(GetuiMessageService.class, next(GetuiMessageService.class));
    start(GetuiIntentService.class, next(GetuiIntentService.class));
    Map<String, Object> event = event("onGetuiRegister");
    // The event itself is the failure message, so a bad regId shows everything that was emitted.
    assertTrue(String.valueOf(event), String.valueOf(event.get("regId")).matches("[0-9a-f]{32}"));
  }

  @Test
  public void huaweiRegisterResolvesTheTokenAndStartsItsService() {
    HuaweiPushModule huawei = module("HuaweiPushModule");
    String token = (String) call(huawei::register).value;
    assertTrue(token, token != null && !token.isEmpty());
    idle(20);
    start(HuaweiMessageService.class, next(HuaweiMessageService.class));
  }

  @Test
  public void honorRegisterResolvesTheTokenAndItsServiceHearsOnNewToken() {
    HonorPushModule honor = module("HonorPushModule");
    String token = (String) call(honor::register).value;
    assertNotNull(token);
    start(MyHonorMessageService.class, next(MyHonorMessageService.class));
    // The Honor service must log onNewToken with exactly the token that register resolved.
    assertTrue(logged("honorpush", "onNewToken: " + token));
  }

  @Test
  public void oppoRegisterResolvesTrueThenSendsTheRegisterIdToJs() {
    OppoPushModule oppo = module("OppoPushModule");
    assertEquals(true, call(oppo::register).value);
    idle(20);
    // Oppo's register id arrives as an emitted event, not as the promise's value, and must start
    // with OPPO_CN_.
    assertTrue(String.valueOf(event("onOppoRegister").get("regId")).startsWith("OPPO_CN_"));
  }

  @Test
  public void messageServicesDeclaredForTheSdkActionsHandleTheirMessages() {
    // The payload bytes of a GTTransmitMessage are expected to be logged back as text.
    start(GetuiIntentService.class, new Intent(app, GetuiIntentService.class)
        .putExtra("transmit", new GTTransmitMessage("task", "msg", "hello getui".getBytes())));
    assertTrue(logged("getuipush", "receiver payload = hello getui"));

    Intent honor = declared("com.hihonor.push.action.MESSAGING_EVENT", MyHonorMessageService.class)
        .putExtra("msg_id", 7L).putExtra("msg_data", "{\"a\":1}");
    start(MyHonorMessageService.class, honor);
    assertTrue(logged("honorpush", "onMessageReceived: HonorPushDataMsg{msgId=7, data={\"a\":1}}"));

    // OppoMessageReceiver is passed where a Service class is required, so it is built and started
    // as a service.
    Intent oppo = declared("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE", OppoMessageReceiver.class)
        .putExtra("content", "hello oppo");
    start(OppoMessageReceiver.class, oppo);
    assertTrue(logged("oppopush", "hello oppo"));
  }

  /** The next service the app asked to start, which must be the given one. */
  private Intent next(Class<? extends Service> service) {
    // getNextStartedService removes the intent it returns, so successive calls walk the started
    // services in order.
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("a service was started", intent);
    assertEquals(service.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** An intent with an SDK's action, resolved through the manifest to the app's service. */
  private Intent declared(String action, Class<? extends Service> service) {
    // setPackage limits resolution to this app, so only a service declared in its manifest can
    // match the action.
    Intent intent = new Intent(action).setPackage(app.getPackageName());
    assertEquals(service.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
    // The explicit class lets Robolectric build the service straight from this intent.
    return intent.setClass(app, service);
  }

  /** Creates and starts the service, as Android does for startService. */
  private static <T extends Service> void start(Class<T> service, Intent intent) {
    // Runs onCreate, then onStartCommand with flags 0 and start id 1.
    Robolectric.buildService(service, intent).create().startCommand(0, 1);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> event(String name) {
    // Each recorded call holds the method name at index 1 and its argument array at index 2. The
    // first emit with a matching event name wins, and its payload is converted to a Java map.
    for (Object[] c : jsCalls) {
      Object[] args = (Object[]) c[2];
      if (c[1].equals("emit") && args[0].equals(name)) {
        return (Map<String, Object>) com.facebook.react.bridge.Arguments.toJava(args[1]);
      }
    }
    throw new AssertionError("no event " + name + " in " + jsCalls.size() + " calls");
  }

  private static boolean logged(String tag, String message) {
    // Requires an exact match of the whole message, not a substring.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> message.equals(l.msg));
  }
}
