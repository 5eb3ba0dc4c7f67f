/*
 * Reports which wizard steps are complete, serialised as an array of steps, each with an id and a
 * completed flag. Five steps are registered under fixed ids in a TreeMap, so the array comes out
 * in alphabetical id order. Each step validates its injected settings the first time its state is
 * read and caches the answer until markChanged clears it. The license-key step is rechecked on
 * every read.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.BasicSettingsValidator;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.HubSettingsValidator;
import com.jetbrains.installer.validation.UpgradeSettingsValidator;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StepsInfo {

  @Resource(name = "basicSettings")
  private BasicSettings basicSettings;

  @Autowired
  private BasicSettingsValidator basicSettingsValidator;

  @Resource(name = "hubSettings")
  private HubSettings hubSettings;

  @Autowired
  private HubBundleServiceInfo hubBundleServiceInfo;

  @Autowired
  private HubSettingsValidator hubSettingsValidator;

  @Resource(name = "upgradeSource")
  private UpgradeSource upgradeSource;

  @Autowired
  private BundleUpgradeHelper upgradeHelper;

  @Resource(name = "upgradeSettings")
  private UpgradeSettings upgradeSettings;

  @Autowired
  private UpgradeSettingsValidator upgradeSettingsValidator;

  @Resource(name = "licenseKeyInfo")
  private LicenseKeyInfo licenseKeyInfo;

  /**
   * The TreeMap gives the order basic-settings, hub-settings, license-key, upgrade-settings,
   * upgrade-source.
   */
  @JsonIgnore
  private Map<String, Step> steps = new TreeMap<>();

  private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

  /**
   * Steps are built before Spring injects the fields. That works because each inner step reads the
   * outer fields only when it is checked.
   */
  public StepsInfo() {
    steps.put("basic-settings", new BasicSettingsStep());
    steps.put("hub-settings", new HubSettingsStep());
    steps.put("license-key", new LicenseKeyStep());
    steps.put("upgrade-source", new UpgradeSourceStep());
    steps.put("upgrade-settings", new UpgradeSettingsStep());
  }

  @SuppressWarnings("unused")
  @JsonValue
  public Step[] getSteps() {
    return steps.values().toArray(new Step[steps.values().size()]);
  }

  /**
   * Unknown ids are ignored. Clearing the cache makes the next isCompleted rerun the validation,
   * so call this whenever a step's settings change.
   */
  public void markChanged(String stepId) {
    Step step = steps.get(stepId);
    if (step != null) {
      step.markChanged();
    }
  }

  private abstract class Step {
    private String id;
    /**
     * Null means not yet checked or invalidated, a third state a plain boolean could not hold.
     */
    private Boolean completed;

    private Step(String id) {
      this.id = id;
    }

    @SuppressWarnings("unused")
    public String getId() {
      return id;
    }

    @SuppressWarnings("unused")
    public boolean isCompleted() {
      // Any exception from the check is logged at debug level and cached as false, so one failing
      // validator does not break serialisation of the whole array.
      if (completed == null) {
        try {
          completed = checkCompleted();
        } catch (Exception e) {
          LOG.debug(String.format("Step %s is not completed. Check failed with exception", id), e);
          completed = false;
        }
      }
      return completed;
    }

    protected abstract boolean checkCompleted();

    public void markChanged() {
      completed = null;
    }
  }

  private class BasicSettingsStep extends Step {
    private BasicSettingsStep() {
      super("basic-settings");
    }

    @Override
    protected boolean checkCompleted() {
      return !basicSettingsValidator.validate(basicSettings).hasErrors();
    }
  }

  private class HubSettingsStep extends Step {
    private HubSettingsStep() {
      super("hub-settings");
    }

    @Override
    protected boolean checkCompleted() {
      return !hubSettingsValidator.validate(hubSettings, hubBundleServiceInfo).hasErrors();
    }
  }

  private class LicenseKeyStep extends Step {
    private LicenseKeyStep() {
      super("license-key");
    }

    /**
     * Always use real condition instead of the cached one.
     */
    @Override
    public boolean isCompleted() {
      // Unlike the base version, this override has no try block, so an exception from the check
      // reaches the caller.
      return checkCompleted();
    }

    @Override
    protected boolean checkCompleted() {
      if (licenseKeyInfo.getKey().getStatus() != WizardLicenseCheckResult.Status.OK) {
        return false;
      }
      return true;
    }
  }

  private class UpgradeSourceStep extends Step {
    private UpgradeSourceStep() {
      super("upgrade-source");
    }

    @Override
    protected boolean checkCompleted() {
      // Uses the standalone upgradeSource bean, unlike the upgrade-settings step.
      return !upgradeHelper.validate(upgradeSource.getType(), upgradeSource.getSourceLocation()).getValidationResult().hasErrors();
    }
  }

  private class UpgradeSettingsStep extends Step {
    private UpgradeSettingsStep() {
      super("upgrade-settings");
    }

    @Override
    protected boolean checkCompleted() {
      // This local shadows the field: it is the source held inside upgradeSettings. Both type and
      // location must be set before the validator runs, and a null type short-circuits to false.
      UpgradeSource upgradeSource = upgradeSettings.getUpgradeSource();
      return upgradeSource.getType() != null && upgradeSource.getSourceLocation() != null &&
              !upgradeSettingsValidator.validate(upgradeSettings).hasErrors();
    }
  }
}
