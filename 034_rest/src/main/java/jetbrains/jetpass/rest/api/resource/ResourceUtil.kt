/*
 * Helpers shared by REST resources. They read and declare boolean query parameters and wrap DAO
 * work so that a DataAccessException is rethrown through wrapWithRestException.
 */
package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.metadata.DefaultMethodMetaData
import jetbrains.jetpass.rest.api.metadata.QueryParameterMetaData
import jetbrains.jetpass.rest.api.metadata.TypeMetaData
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.wrapWithRestException
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

public operator fun HttpServletRequest.get(param: BooleanQueryParam): Boolean {
  // A missing parameter gives false. toBoolean is true only for "true" in any case, so "1" or
  // "yes" also gives false.
  val str = getParameter(param.name)
  return str?.toBoolean() ?: false
}

public fun DefaultMethodMetaData?.addQueryParam(param: BooleanQueryParam) {
  // Does nothing when the metadata or its queryParams list is null.
  this?.queryParams?.add(QueryParameterMetaData(param.name, TypeMetaData.Primitive.BOOLEAN))
}

public fun <T> daoAction(body: () -> T): T = try {
  body()
} catch (e: DataAccessException) {
  throw wrapWithRestException(e)
}

public fun <I : Any, J : Any> restDAOAction(request: HttpServletRequest, body: () -> I): J = try {
  // The DAO call and the JSON conversion run in one legacyTransactional block, so the item is
  // serialized while that transaction is still open.
  legacyTransactional {
    body().asJSON<I, J>(RequestFieldQuery(request))
  }
} catch (e: DataAccessException) {
  throw wrapWithRestException(e)
}
