package jetbrains.youtrack.api.workflow.annotations

/** Marks an entity class as part of the workflow API. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiClass

/** The workflow API's description of a class, member or parameter. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDoc(val value: String)

/** The workflow API's description of what a method returns. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDocReturns(val value: String)

/** The version since which a member is part of the workflow API. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiSince(val value: String)

/** A member that the workflow API's JavaScript side does not show. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiJsIgnore

/** A member that the workflow API's Kotlin side does not show. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiKtIgnore

/** A member that the workflow API's side in the language workbench does not show. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMpsIgnore

/** Who may use an API member. */
enum class ApiScope { WORKFLOW }

/** How an API property may be used. */
enum class Access { R, RW }

/** The language workbench's types an API property may be shown as. */
enum class ApiMpsTypes { INSTANT }

/** The language workbench's type that an API property is shown as. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMpsType(val value: ApiMpsTypes)

/** The access to an API property and the scope it is given in. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiPropertyAccess(val access: Access, val scope: ApiScope)

/** An entity property of the workflow API, under its API name and stored name (empty: the property's own). */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiProperty(val name: String = "", val dbName: String = "", val access: ApiPropertyAccess)

/** A method of the workflow API, under its API name (empty: the method's own) in the given scopes. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod(val name: String = "", vararg val scopes: ApiScope)
