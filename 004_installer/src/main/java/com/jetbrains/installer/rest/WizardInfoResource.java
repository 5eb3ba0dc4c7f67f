/*
 * Answers GET /wizard/info with the injected WizardInfo bean. Before returning it, the bean
 * revalidates its detected upgrade source through the upgrade helper, so every response reflects
 * the source's state at the time of the request.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.validation.BundleUpgradeHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = "application/json", value = "/wizard/info")
public class WizardInfoResource {

    public static final String ID = "info";

    @Autowired
    private WizardInfo info;
    @Autowired
    private BundleUpgradeHelper upgradeHelper;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public WizardInfo get() {
        info.revalidateDetectedUpgradeSource(upgradeHelper);
        return info;
    }
}
