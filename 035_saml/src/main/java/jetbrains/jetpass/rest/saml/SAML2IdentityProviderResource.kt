/*
 * Exposes the identity-provider metadata over REST. GET reads it from the injected DAO and
 * converts it with toJson, using the field selection built from the request. POST hands the
 * deserialized JSON body to the DAO inside daoAction.
 */
package jetbrains.jetpass.rest.saml

import javax.inject.Inject
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.impl.IdentityProviderMetadataJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/saml2/identityprovider")
@OAuth
public class SAML2IdentityProviderResource {

    /**
     * Filled in by the container. Reading it before injection throws, since the property is
     * lateinit.
     */
    @Inject
    public lateinit var dao: IdentityProviderMetadataDAO

    @GET
    @Produces(MediaType.APPLICATION_JSON+";charset=UTF-8")
    public fun get(@Context request: HttpServletRequest): Response {
        val result = dao.get().toJson(RequestFieldQuery(request))
        return Response.ok(result).build()!!
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON+";charset=UTF-8")
    public fun update(item: IdentityProviderMetadataJSON): Response {
        daoAction {
            dao.update(item)
        }
        // Answers 200 with no body once the update returns without throwing.
        return Response.ok().build()!!
    }

}
