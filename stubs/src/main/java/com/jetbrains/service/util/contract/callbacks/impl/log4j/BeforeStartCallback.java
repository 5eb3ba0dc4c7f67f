// Stand-in for the service runner's BeforeStartCallback: the launcher's last step before a
// service starts, run in the service's process.
package com.jetbrains.service.util.contract.callbacks.impl.log4j;

import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.util.Map;

public abstract class BeforeStartCallback {
  protected abstract void doPerform(Map<String, Object> callbackInfo);

  public void perform(Map<String, Object> callbackInfo) {
    doPerform(callbackInfo);
  }

  protected File getServiceConfigFile(Map<String, Object> callbackInfo) {
    return new CommonContextProvider(callbackInfo).getServiceConfigFile();
  }
}
