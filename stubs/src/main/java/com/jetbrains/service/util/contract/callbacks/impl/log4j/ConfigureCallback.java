// Stand-in for the service runner's ConfigureCallback: the launcher's configure step, which lets
// the service write its configuration.
package com.jetbrains.service.util.contract.callbacks.impl.log4j;

import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.util.Map;

public abstract class ConfigureCallback {
  protected abstract ConfigurableServiceBase createConfigurableService();

  public void perform(Map<String, Object> callbackInfo) {
    createConfigurableService().configure(new CommonContextProvider(callbackInfo));
  }
}
