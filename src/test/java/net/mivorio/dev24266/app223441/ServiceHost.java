package net.mivorio.dev24266.app223441;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the services the screens use: one instance of each service, bound
 * by AudioService's and AudioCacheService's bind intents, and each started intent handed to its
 * service (an IntentService's work done on the calling thread).
 */
final class ServiceHost {

  private final Application app;
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /** Robolectric records a bind as a start too; those starts are not handed on. */
  private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

  ServiceHost(Application app) {
    this.app = app;
    bind(new Intent("net.mivorio.dev24266.app223441.audio.action.START", null, app, AudioService.class));
    bind(new Intent(app, AudioCacheService.class));
  }

  private void bind(Intent intent) {
    bindIntents.add(new Intent.FilterComparison(intent));
    Service service = service(intent.getComponent()).get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T get(Class<T> type) {
    return (T) service(new ComponentName(app, type)).get();
  }

  private ServiceController<? extends Service> service(ComponentName component) {
    try {
      Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
      if (!services.containsKey(type)) {
        services.put(type, Robolectric.buildService(type).create());
      }
      return services.get(type);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Hands every started intent to its service until none is left, idling the main looper between. */
  void run() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
      ServiceController<? extends Service> controller = service(intent.getComponent());
      if (bindIntents.contains(new Intent.FilterComparison(intent))) {
        continue;
      }
      if (controller.get() instanceof IntentService) {
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(controller.get(), intent);
      }
      else {
        controller.withIntent(intent).startCommand(0, 1);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
