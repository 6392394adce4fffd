/*
 * Merges each incoming key/value pair into the shared attribution map and passes that map as a
 * JSON string, under the name "deeplinkAttribution", to AppsFlyerLib.access$7500 while the weakly
 * held context is still alive. On an error string, and only while AppsFlyerLib.ˏॱ is set, it sends
 * the map unchanged and passes the error to ˏॱ.onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.b {
  private AppsFlyerLib appsFlyerLib;
  private Map attributionData;
  private WeakReference contextRef;
  
  AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextRef)
  {
    this.appsFlyerLib = appsFlyerLib;
    this.attributionData = attributionData;
    this.contextRef = contextRef;
  }
  
  @Override
  public final void ॱ(Map<String, String> data)
  {
    // Keys already present in attributionData are overwritten by the incoming values.
    Iterator iterator = data.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      attributionData.put(key, data.get(key));
    }
    sendAttribution(attributionData);
    AppsFlyerLib.access$9100(attributionData);
  }
  
  @Override
  public final void ॱ(String error)
  {
    if (AppsFlyerLib.ˏॱ != null)
    {
      sendAttribution(attributionData);
      AppsFlyerLib.ˏॱ.onAttributionFailure(error);
    }
  }
  
  private void sendAttribution(Map<String, String> attribution)
  {
    // The context is only weakly held, so once it has been collected no JSON is built and nothing
    // is passed on.
    if (contextRef.get() != null)
    {
      String json = new JSONObject(attribution).toString();
      AppsFlyerLib.access$7500((Context)contextRef.get(), "deeplinkAttribution", json);
    }
  }
}
