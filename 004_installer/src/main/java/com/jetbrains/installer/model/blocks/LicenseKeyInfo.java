/*
 * Holds at most one license key for the installer, checks it when it is built, and writes it back
 * into bundle properties. A LicenseKeyInfo serializes to JSON as its LicenseKey alone, which
 * exposes id, key, user name, product name, status and limitations. resolveKnownKeysFromProperties
 * rebuilds keys read from extracted properties on top of a known key, reusing its product and
 * version data. dump writes the key under product-prefixed license-key and license-user-name
 * names, and the merge methods copy or replace the held key.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jetbrains.installer.license.ProductInfo;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyInfo implements DumpableBlock {

    /**
     * JSON names for the LicenseKey values derived from the check result and product type; KEY and
     * USER_NAME are public because LicenseKeyUpdateInfo binds the same names.
     */
    private static final String PRODUCT_ID_PROPERTY = "id";
    private static final String PRODUCT_NAME_PROPERTY = "productName";
    private static final String STATUS_PROPERTY = "status";
    private static final String LIMITATIONS_PROPERTY = "limitations";

    public static final String KEY_PROPERTY = "key";
    public static final String USER_NAME_PROPERTY = "userName";

    /**
     * Ignored as a field because getKey, marked JsonValue, already makes the key the whole
     * serialized form; null makes dump write nothing and isGuestBanForbidden return false.
     */
    @JsonIgnore
    private LicenseKey licenseKey;

    public LicenseKeyInfo() {

    }

    @JsonValue
    public LicenseKey getKey() {
        return licenseKey;
    }

    public void setKey( LicenseKey licenseKey ) {
        this.licenseKey = licenseKey;
    }

    /**
     * Reads the license-key value for each service and that service's license-user-name through
     * getMandatoryServiceProperty. Each rebuilt key copies its id, versions and product type from
     * the known key. Every service writes the same single slot, so with two services only the one
     * iterated last is kept. With no known key or no services, the result holds null.
     */
    public static LicenseKeyInfo resolveKnownKeysFromProperties( @NotNull Properties extractedProperties, @NotNull LicenseKeyInfo knownLicenseKey ) {
        final LicenseKeyInfo licenseKeyInfo = new LicenseKeyInfo(  );

        if( knownLicenseKey.getKey() != null ) {
            Map<String, String> serviceToLicenseKey =
                PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue( extractedProperties,
                                                                                         "license-key" );

            for( String serviceId: serviceToLicenseKey.keySet() ) {
                LicenseKey knownKey = knownLicenseKey.getKey();
                if( knownKey != null ) {
                    final String licenseKey = serviceToLicenseKey.get( serviceId );
                    String licenseUserName =
                        PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty( extractedProperties, serviceId,
                                                                                                    "license-user-name" );

                    // createKeyFrom runs the license check in the constructor, so status and
                    // limitations reflect the extracted key, not the known one.
                    LicenseKey extractedKey = LicenseKey.createKeyFrom( licenseUserName, licenseKey, knownKey );

                    licenseKeyInfo.setKey( extractedKey );
                }
                else {
                    getLogger().warn( "Skipping license key for service " + serviceId + " ..." );
                }
            }
        }

        return licenseKeyInfo;
    }

    @JsonIgnore
    public void clearKey() {
        licenseKey = null;
    }

    /**
     * Takes the other holder's key as it is, null included.
     */
    @JsonIgnore
    public void addKeysFrom( @NotNull LicenseKeyInfo other ) {
        licenseKey = other.getKey();
    }

    /**
     * Replaces only a key that is already held and never clears it: a null on either side leaves
     * this holder unchanged.
     */
    @JsonIgnore
    public void updateKeysFrom( @NotNull LicenseKeyInfo otherLicenseKeyInfo ) {
        LicenseKey otherKey = otherLicenseKeyInfo.getKey();
        if( (licenseKey != null) && (otherKey != null) ) {
            licenseKey = otherKey;
        }
    }

    @Override
    public void dump( @NotNull Properties properties, @NotNull DumpContext dumpContext ) {
        // A fresh install writes the key when there is one. An upgrade writes only when the upgrade
        // default carries a key.
        if( licenseKey != null && (!dumpContext.isUpgrade() || (dumpContext.getDefaultUpgradeLicenseKeyInfo().getKey() != null)) ) {
            String productId = licenseKey.getId();
            String key = licenseKey.getKey();
            String licenseUserName = licenseKey.getUserName();

            properties.setProperty( PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName( productId, "license-key" ), key );
            properties.setProperty( PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName( productId, "license-user-name" ), licenseUserName );
        }
    }

    @JsonIgnore
    public boolean isGuestBanForbidden() {
        boolean isGuestBanForbidden = false;
        // Status is checked first because the guest ban flag is read only for keys that passed the
        // check; without a key nothing is forbidden.
        if( licenseKey != null && WizardLicenseCheckResult.Status.OK.equals( licenseKey.getStatus() ) && licenseKey.getCheckResult().isGuestBanForbidden() ) {
            isGuestBanForbidden = true;
        }

        return isGuestBanForbidden;
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger( LicenseKeyInfo.class );
    }

    /**
     * Carries only a key and user name, bound from JSON under the same names LicenseKey uses; it
     * runs no check itself.
     */
    public static class LicenseKeyUpdateInfo {

        //key info
        @JsonProperty( KEY_PROPERTY )
        private String key;
        @JsonProperty( USER_NAME_PROPERTY )
        private String userName;

        public String getKey() {
            return key;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * A key together with the distribution data it is checked against; the constructor runs the
     * check, and getStatus and getLimitations read its result.
     */
    public static class LicenseKey {
        @JsonProperty( PRODUCT_ID_PROPERTY )
        private String id;

        @JsonProperty( KEY_PROPERTY )
        private String key;

        @JsonProperty( USER_NAME_PROPERTY )
        private String userName;

        @JsonIgnore
        private WizardLicenseCheckResult checkResult = null;

        @JsonIgnore
        private ProductInfo productType;

        private Integer distMajorVersion;
        private Integer distMinorVersion;
        private Integer distBuildNumber;
        private Date firstMajorReleaseDate;

        /**
         * Falls back to the text "Not available" while the product type is unknown.
         */
        @JsonProperty( PRODUCT_NAME_PROPERTY )
        public String getProductName() {
            return (productType != null) ? productType.toString() : "Not available";
        }

        @JsonProperty( STATUS_PROPERTY )
        public WizardLicenseCheckResult.Status getStatus() {
            return checkResult.getStatus();
        }

        @JsonProperty( LIMITATIONS_PROPERTY )
        public Map<String, String> getLimitations() {
            // With no product type, null is passed as the field list, and the check result decides
            // which fields appear.
            return checkResult.toMap( ((productType != null) ? productType.getFieldsToShow() : null) );
        }

        public LicenseKey( @NotNull String id, @NotNull String userName, @NotNull String key,
                           @Nullable Integer distMajorVersion, @Nullable Integer distMinorVersion,
                           @Nullable Integer distBuildNumber, @Nullable Date firstMajorReleaseDate)
        {
            this( id, userName, key, distMajorVersion, distMinorVersion, distBuildNumber, firstMajorReleaseDate,
                  null );
        }

        private LicenseKey( @NotNull String id, @NotNull String userName, @NotNull String key,
                           @Nullable Integer distMajorVersion, @Nullable Integer distMinorVersion,
                           @Nullable Integer distBuildNumber, @Nullable Date firstMajorReleaseDate,
                           @Nullable ProductInfo productType )
        {
            this.id = id;
            this.userName = userName;
            this.key = key;
            this.distMajorVersion = distMajorVersion;
            this.distMinorVersion = distMinorVersion;
            this.distBuildNumber = distBuildNumber;
            this.firstMajorReleaseDate = firstMajorReleaseDate;
            this.productType = productType;
            checkLicense();
        }

        /**
         * Copies everything but the user name and key from other, including the product type, so
         * the check uses that product's license id instead of learning the product from the key.
         */
        public static LicenseKey createKeyFrom( @NotNull String userName, @NotNull String key, @NotNull LicenseKey other ) {
            return new LicenseKey( other.id, userName, key, other.distMajorVersion, other.distMinorVersion,
                                   other.distBuildNumber, other.firstMajorReleaseDate, other.productType );
        }

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Checks twice: first without a build number, to learn the product when none was given,
         * then with distBuildNumber unless the product is Upsource. currentProductId is read
         * before the first check and reused. A product learned from the result therefore decides
         * only whether the second check runs, not which id it gets. Example: a key from the public
         * constructor has no product, so both calls get null as the id. If the first call reports
         * Upsource, its result without a build number is kept.
         */
        private void checkLicense() {
            Integer currentProductId = (productType != null) ? productType.getLicenseProductId() : null;
            checkResult = WizardLicenseCheckResult.checkLicense( userName, key, currentProductId, distMajorVersion,
                                                                 distMinorVersion, null, firstMajorReleaseDate );
            // After an INVALID_KEY result productType stays null, so the second check still runs.
            if( currentProductId == null && checkResult.getStatus() != WizardLicenseCheckResult.Status.INVALID_KEY ) {
                productType = checkResult.getProductType();
            }

            Integer buildNumber = distBuildNumber;
            // Upsource licenses are checked without the build number
            if( productType == null || !productType.getType().equals( ProductInfo.ProductType.UPSOURCE ) ) {
                checkResult = WizardLicenseCheckResult.checkLicense( userName, key, currentProductId, distMajorVersion,
                                                                     distMinorVersion, buildNumber, firstMajorReleaseDate );
            }
        }

        public WizardLicenseCheckResult getCheckResult() {
            return checkResult;
        }

        public Date getFirstMajorReleaseDate() {
            return firstMajorReleaseDate;
        }

        public Integer getDistMajorVersion() {
            return distMajorVersion;
        }

        public Integer getDistMinorVersion() {
            return distMinorVersion;
        }

        public Integer getDistBuildNumber() {
            return distBuildNumber;
        }

        public ProductInfo getProductType() {
            return productType;
        }
    }
}
