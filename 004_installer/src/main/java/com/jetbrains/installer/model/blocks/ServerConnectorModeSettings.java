/*
 * Base for the HTTP and HTTPS connector settings, bound from JSON by the secureMode property:
 * "disable" selects HttpModeSettings and "tls" selects HttpsModeSettings. Getter detection is off,
 * so only annotated fields take part in JSON, and unknown properties are skipped. Subclasses
 * supply the secure mode, validation and port set. dump adds the secure mode name after the base
 * block output.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;

import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents user-defined server connector mode settings e.g. HTTP or HTTPS
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonAutoDetect( getterVisibility = JsonAutoDetect.Visibility.NONE )
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = ServerConnectorModeSettings.SECURE_MODE_PROPERTY )
@JsonSubTypes( { @JsonSubTypes.Type( value = HttpModeSettings.class, name = "disable" ),
                 @JsonSubTypes.Type( value = HttpsModeSettings.class, name = "tls" ) } )
abstract public class ServerConnectorModeSettings<T extends ServerConnectorModeSettings> extends AbstractDumpableBlock implements Cloneable {

    // JsonTypeInfo names this as the type discriminator, so renaming it changes which JSON
    // property picks the subclass.
    public static final String SECURE_MODE_PROPERTY = "secureMode";

    // Bundle property names for the listen address and port; the address name equals the
    // BlockProperty value on listenAddress.
    public static final String BUNDLE_LISTEN_ADDRESS_PROPERTY = "bundle.listen-address";
    public static final String BUNDLE_LISTEN_PORT_PROPERTY = "bundle.listen-port";

    // JSON names; the three default constants below equal the JsonProperty literals on the default
    // port and redirection fields.
    public static final String LISTEN_ADDRESS_PROPERTY = "listenAddress";
    public static final String NON_SECURE_LISTEN_PORT = "nonSecureListenPort";
    public static final String SECURE_LISTEN_PORT = "secureListenPort";

    public static final String DEFAULT_SECURE_LISTEN_PORT_PROPERTY = "defaultSecureListenPort";
    public static final String DEFAULT_REDIRECTION_FROM_HTTP_FLAG_PROPERTY = "defaultRedirectionFromHttpFlag";
    public static final String DEFAULT_NON_SECURE_LISTEN_PORT_PROPERTY = "defaultNonSecureListenPort";

    @BlockProperty( "bundle.listen-address" )
    @JsonProperty( "listenAddress" )
    private String listenAddress;

    // Port defaults are held as strings.
    @JsonProperty( "defaultSecureListenPort" )
    @NotNull
    private String defaultSecureListenPort;

    @JsonProperty( "defaultRedirectionFromHttpFlag" )
    private boolean defaultRedirectionFromHttpFlag;

    @JsonProperty( "defaultNonSecureListenPort" )
    @NotNull
    private String defaultNonSecureListenPort;
    
    @NotNull
    public abstract SecureMode getSecureMode();

    // Returns a field-by-field copy made by clone. The cast to T is unchecked, so a T that is not
    // the runtime class fails only where the result is used as T.
    T createCopy() {
        return (T)clone();
    }

    @Override
    public Object clone() {
        try{
            // The checked exception is wrapped unchecked, so clone and createCopy need no throws
            // clause.
            return super.clone();
        }
        catch( CloneNotSupportedException ex ) {
            // shall never happen since all classes extending ServerConnectorModeSettings
            // should have default ( or affirmative - enabling clones ) implementation of clone() method
            throw new IllegalStateException( ex );
        }
    }

    @Override
    public void dump( @NotNull Properties properties, @NotNull DumpContext dumpContext ) {
        // Base block output comes first, then the secure mode name under the SECURE_MODE bundle
        // property, replacing any earlier value with that name.
        super.dump( properties, dumpContext );

        properties.setProperty( BundleProperty.SECURE_MODE.getPrefixedName(), getSecureMode().getName() );
    }

    public abstract void validate( @NotNull BundlePropertiesValidator validator,
                                   @NotNull ValidationResult validationResult );
    
    // Ports this mode listens on, as strings like the defaults held here.
    @NotNull
    public abstract Set<String> getPorts();

    public String getListenAddress() {
        return listenAddress;
    }

    public void setListenAddress( String listenAddress ) {
        this.listenAddress = listenAddress;
    }

    @NotNull
    public String getDefaultSecureListenPort() {
        return defaultSecureListenPort;
    }

    public void setDefaultSecureListenPort( @NotNull String defaultSecureListenPort ) {
        this.defaultSecureListenPort = defaultSecureListenPort;
    }

    @NotNull
    public String getDefaultNonSecureListenPort() {
        return defaultNonSecureListenPort;
    }

    public void setDefaultNonSecureListenPort( @NotNull String defaultNonSecureListenPort ) {
        this.defaultNonSecureListenPort = defaultNonSecureListenPort;
    }

    public boolean isDefaultRedirectionFromHttpFlag() {
        return defaultRedirectionFromHttpFlag;
    }

    public void setDefaultRedirectionFromHttpFlag( boolean defaultRedirectionFromHttpFlag ) {
        this.defaultRedirectionFromHttpFlag = defaultRedirectionFromHttpFlag;
    }

}
