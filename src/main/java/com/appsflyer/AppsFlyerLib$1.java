package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the result of a deep link attribution lookup and forwards the merged data, keeping only
 * a weak reference to the context.
 */
final class AppsFlyerLib$1 implements s.b {
  private AppsFlyerLib appsFlyerLib;
  private Map attributionData;
  private WeakReference contextRef;
  
  AppsFlyerLib$1(AppsFlyerLib paramAppsFlyerLib, Map paramMap, WeakReference paramWeakReference)
  {
    appsFlyerLib = paramAppsFlyerLib;
    attributionData = paramMap;
    contextRef = paramWeakReference;
  }
  
  @Override
  public final void ॱ(Map<String, String> paramMap)
  {
    Iterator localIterator = paramMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      attributionData.put(str, paramMap.get(str));
    }
    sendAttribution(attributionData);
    AppsFlyerLib.access$9100(attributionData);
  }
  
  @Override
  public final void ॱ(String paramString)
  {
    if (AppsFlyerLib.ˏॱ != null)
    {
      sendAttribution(attributionData);
      AppsFlyerLib.ˏॱ.onAttributionFailure(paramString);
    }
  }
  
  private void sendAttribution(Map<String, String> paramMap)
  {
    // Nothing is sent once the context has been collected.
    if (contextRef.get() != null)
    {
      String str = new JSONObject(paramMap).toString();
      AppsFlyerLib.access$7500((Context)contextRef.get(), "deeplinkAttribution", str);
    }
  }
}
