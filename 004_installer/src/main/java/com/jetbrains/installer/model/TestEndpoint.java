/*
 * Describes one socket endpoint under test and the JSON view of it that Jackson writes out. The
 * id, state, comment and testing URL fields, plus the base-URL access state, are written under the
 * property names held in the constants. The listen port, listen address and SSLContext are marked
 * @JsonIgnore and never reach JSON. Instances come from three static factories, each of which
 * pairs a State with the fields that state needs. After construction, only the base-URL access
 * state can change, through its setter.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contain information about tested socket
 */
public class TestEndpoint {
    private static final String ID_PROPERTY = "id";
    /**
     * Public, unlike the id, comment and URL property names, so the JSON name of the state field
     * can be referenced outside this class.
     */
    public static final String STATE_PROPERTY = "testEndpointState";
    private static final String STATE_COMMENT_PROPERTY = "stateComment";
    private static final String STATE_TESTING_URL_PROPERTY = "stateTestingUrl";
    public static final String BASE_URL_BACKEND_ACCESS_STATE = "baseUrlBackendAccessState";


    /**
     * Jackson writes an enum by its constant name by default, so these lower-case names are the
     * literal strings that appear under testEndpointState.
     */
    public enum State {
        invalid,
        impossibleToCheckError,
        impossibleToCheckWarning,
        impossibleToCheckNewServerCertWarning,
        readyToCheck,
        /**
         * The only state whose factory call must carry a non-null stateComment;
         * createValidEndpoint rejects it otherwise.
         */
        readyToCheckAndNeedUserAcceptanceOnSuccess
    }

    public enum BaseUrlBackendAccessState {
        ok,
        fail,
        untrustedCertificate
    }

    @JsonProperty(ID_PROPERTY)
    private final String id;
    @JsonProperty(STATE_PROPERTY)
    private final State state;
    @JsonProperty(STATE_COMMENT_PROPERTY)
    private final String stateComment;
    @JsonProperty(STATE_TESTING_URL_PROPERTY)
    private final String stateTestingUrl;


    /**
     * Kept out of JSON; only createValidEndpoint fills these, so invalid and impossible-to-check
     * endpoints hold null here.
     */
    @JsonIgnore
    private final String listenPort;
    @JsonIgnore
    private final String listenAddress;
    @JsonIgnore
    private SSLContext sslContext;


    /**
     * No constructor sets this, so it stays null until setBaseUrlBackendAccessState is called; it
     * is serialized under baseUrlBackendAccessState.
     */
    @JsonProperty(BASE_URL_BACKEND_ACCESS_STATE)
    private BaseUrlBackendAccessState baseUrlBackendAccessState;


    /**
     * For serialize only
     */
    public TestEndpoint() {
        // Leaves every field null, including state and the excluded socket fields.
        this(null, null, null, null,null, null, null);
    }

    private TestEndpoint(String id, State state, String stateComment, String stateTestingUrl,
                         String listenPort, String listenAddress, SSLContext sslContext) {
        this.id = id;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
        this.state = state;
        this.stateComment = stateComment;
        this.stateTestingUrl = stateTestingUrl;
        this.sslContext = sslContext;
    }

    public static TestEndpoint createValidEndpoint(@NotNull String id,
                                                   @NotNull State state,
                                                   @Nullable String stateComment,
                                                   @NotNull String stateTestingUrl,
                                                   @NotNull String listenPort,
                                                   @NotNull String listenAddress,
                                                   @Nullable SSLContext sslContext) {
        // A comment must accompany this one state: for example,
        // readyToCheckAndNeedUserAcceptanceOnSuccess with a null stateComment throws
        // IllegalArgumentException, while readyToCheck with a null comment passes.
        if (State.readyToCheckAndNeedUserAcceptanceOnSuccess == state && stateComment == null) {
            throw new IllegalArgumentException(String.format("stateComment should has ben set for connection validation state [%s]",
                    state));
        }
        return new TestEndpoint(id, state, stateComment, stateTestingUrl, listenPort, listenAddress, sslContext);
    }

    public static TestEndpoint createInvalidEndpoint(@NotNull String id,
                                                     @NotNull String stateComment) {
        // Invalid endpoints keep only id and comment; the testing URL, port, address and
        // SSLContext are left null.
        return new TestEndpoint(id, State.invalid, stateComment, null, null, null, null);
    }

    public static TestEndpoint createImpossibleToCheckEndpoint(@NotNull String id,
                                                               @NotNull State state,
                                                               @NotNull String stateComment) {
        // Accepts only the three impossibleToCheck states; for example, passing readyToCheck
        // throws IllegalStateException. Accepted endpoints get no testing URL, port, address or
        // SSLContext.
        if (state != State.impossibleToCheckError
                && state != State.impossibleToCheckWarning
                && state != State.impossibleToCheckNewServerCertWarning) {
            throw new IllegalStateException(
                    String.format("This method could be used for creating endpoints in one of the following states: %s, %s ,%s",
                            State.impossibleToCheckError, State.impossibleToCheckWarning, State.impossibleToCheckNewServerCertWarning));
        }
        return new TestEndpoint(id, state, stateComment, null, null, null, null);
    }

    public String getId() {
        return id;
    }

    public String getListenAddress() {
        return listenAddress;
    }

    public String getListenPort() {
        return listenPort;
    }

    public String getStateTestingUrl() {
        return stateTestingUrl;
    }

    public State getState() {
        return state;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Records the result reported under baseUrlBackendAccessState; this is the only value on an
     * endpoint that changes after construction.
     */
    @JsonIgnore
    public void setBaseUrlBackendAccessState(BaseUrlBackendAccessState baseUrlBackendAccessState) {
        this.baseUrlBackendAccessState = baseUrlBackendAccessState;
    }
}
