/*
 * Builds, at run time with Javassist, an implementation class for an entity class or interface
 * whose property values live in a LinkedHashMap, and keeps a process-wide index of the entity's
 * delegate fields. proxyClass collects the source's getter-shaped methods and registers their
 * `name$delegate` fields in the copy-on-write DELEGATES map. It then defines the proxy in the
 * source's class loader and fills the proxy's static table of generated setters. tryGetter writes,
 * for each getter lacking a usable setter, a getter that reads the map and a setter that writes
 * it, converting numbers, maps and other values on the way out. getDelegate and
 * getAndCheckDelegate read DELEGATES without locking, while writers serialize on GLOBAL_WRITE_LOCK
 * and publish a new map through the volatile field.
 */
package jetbrains.gap.resource.pojo

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock

import javassist.CannotCompileException
import javassist.ClassClassPath
import javassist.ClassPool
import javassist.CtClass
import javassist.CtConstructor
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewMethod
import javassist.bytecode.Descriptor
import javassist.bytecode.SignatureAttribute

import jetbrains.gap.resource.Entity

import org.jetbrains.annotations.NotNull

object POJOFactory
{

    // Property name of the identifier; getters for it and for TYPE are exempt from the not-null
    // check, and a source without such a getter gets a NOTHING entry for it.
    val ID = "id"
    // The dollar sign is escaped, so the value is the literal $type; provide stores the source
    // class's canonical name under it rather than null.
    val TYPE = "\$type"

    // Name of the public static HashMap on each proxy that maps a field name to the generated
    // setter Method, filled by proxyClass after loading.
    val PROXY_FIELDS = "__proxy_fields__"

    // Name of the proxy's instance field holding the LinkedHashMap of property values; every
    // generated getter, setter, provides and provide uses it.
    val DATA_FIELD = "data__"


    // Serializes writers of DELEGATES so two registrations cannot each copy the old map and drop
    // the other's entries; readers never take it.
    val GLOBAL_WRITE_LOCK = ReentrantLock()

    /**
     * Names of the number classes; their values are unboxed through [java.lang.Number].
     */
    val NUMBERS = NUMBER_CLASSES.map { it.name }.toSet()


    /**
     * If there is no field for the given name, this field is used instead.
     * It is the `nothing` field of [Fake].
     */
    private val NOTHING = Fake.INSTANCE.javaClass.getDeclaredField("nothing")

    /**
     * Unlocked lazily filed with `@Volatile` transparent copy-on-write.
     */
    @Volatile private var DELEGATES: Map<Pair<Class<*>, String>, Field> = kotlin.collections.HashMap()


    // Returns null both when the pair was registered as having no delegate and when nothing is
    // registered for it yet; unlike getAndCheckDelegate it never builds the proxy.
    fun getDelegate(clazz: Class<*>, path: String): Field?
    {
        val result = getDelegateOrNothing(clazz, path)
        if (result == NOTHING) return null
        return result
    }

    // On a miss the proxy class is built, whose registerDelegates step adds entries for every
    // getter-derived name of clazz, and the lookup is repeated once; a name still without an entry
    // yields null.
    fun <Type: Entity> getAndCheckDelegate(clazz: Class<Type>, path: String): Field?
    {
        val field = getDelegateOrNothing(clazz, path)
        return when {
            field==null -> {
                proxyClass(clazz)
                getDelegate(clazz, path)
            }
            field==NOTHING -> {
                null
            }
            else -> {
                field
            }
        }
    }

    private fun getDelegateOrNothing(clazz: Class<*>, path: String): Field?
    {
        return DELEGATES[clazz to path]
    }


    fun <Source> proxyClass(clazz: Class<out Source>): Class<Source>
    {
        // For a source a.Foo the proxy is a.FooMegaProxy; a class of that name already loadable
        // through the source's loader is returned unchanged.
        val proxyClassName = clazz.name + "MegaProxy"

        @Suppress("UNCHECKED_CAST")
        val prev = classOrNull(clazz, proxyClassName) as? Class<Source>
        if (prev!=null) return prev

        var fieldIndex = 0
        val getterName2fieldIndex = HashMap<String, Int>()
        val fieldName2fieldIndex = HashMap<String, Int>()
        // Every getter-shaped public method, inherited ones included, gets an index; when two
        // methods give the same field name the later index replaces the earlier. Only getters with
        // no matching setter, or whose setter is setId, are keyed for tryGetter, so a getter with
        // a real setter keeps the source's implementation.
        for (itemMethod in clazz.methods)
        {
            val fieldName = getGetterFieldName(itemMethod)
            if (fieldName==null) continue

            fieldName2fieldIndex[fieldName] = fieldIndex

            // getters without a setter (or with setId) get a proxied implementation
            val returnType = itemMethod.returnType
            val setter = findSetter(clazz, fieldName, returnType)
            if (setter==null || setter.name=="setId")
            {
                getterName2fieldIndex[itemMethod.name] = fieldIndex
            }

            fieldIndex++
        }

        // A fresh pool per call, seeded with the source's class path so Javassist can read the
        // source's bytecode from its own loader.
        val pool = ClassPool()
        pool.insertClassPath(ClassClassPath(clazz))

        val type = pool.makeClass(proxyClassName)
        val sourceType = pool.get(clazz.name)

        if (clazz.isInterface)  type.addInterface(sourceType)
        else                    type.superclass = sourceType

        type.addInterface(pool.get(POJO::class.java.name))

        val accessorType = pool.get(LinkedHashMap::class.java.name)
        type.addField(CtField(accessorType, DATA_FIELD, type))
        // In Javassist source $0 is this and $1 the first argument, so the proxy keeps the passed
        // map object itself as its data.
        val constructor = CtConstructor(arrayOf(accessorType), type)
        val body = "\$0.$DATA_FIELD = \$1;"
        constructor.setBody(body)
        type.addConstructor(constructor)

        // returns the superclass of the proxy, i.e. the source class when it is not an interface
        type.addMethod(CtNewMethod.make("public Class getSourceClazz() {\n" +
                "return this.getClass().getSuperclass();\n" +
                "}",
                type))

        type.addMethod(CtNewMethod.make("public ${Map::class.java.name} getMap() {\n"
                + "return $DATA_FIELD;\n}",
                type))

        val proxyNames = HashMap<String, String>()
        // Declared methods are tried before inherited ones and tryGetter skips a setter name
        // already in proxyNames, so a method declared in the source wins for its field.
        for (m in sourceType.declaredMethods) tryGetter(type, m, proxyNames, getterName2fieldIndex)
        for (m in sourceType.methods) tryGetter(type, m, proxyNames, getterName2fieldIndex)

        // static map of the proxy setter names to their methods
        val map = pool.get(HashMap::class.java.name)
        val names = CtField(map, PROXY_FIELDS, type)
        names.modifiers = javassist.Modifier.STATIC + javassist.Modifier.PUBLIC + javassist.Modifier.FINAL
        // byNew makes the static initializer create an empty HashMap when the proxy class is
        // initialized.
        type.addField(names, CtField.Initializer.byNew(map))

        // True even for a key mapped to null, which is how provide marks a property as present.
        type.addMethod(CtNewMethod.make(
                "public boolean provides(${String::class.java.name} name) {\n"
            +   "return $DATA_FIELD.containsKey(name);\n"
            +   "}",
        type))
        // Marks a property as present: TYPE gets the canonical name of getSourceClazz, any other
        // name a null value, replacing whatever was stored.
        type.addMethod(CtNewMethod.make(
                "public void provide(${String::class.java.name} name) {\n"
            +   "if (\"" + TYPE + "\".equals(name)) {\n"
            +   DATA_FIELD + ".put(name, getSourceClazz().getCanonicalName());\n"
            +   "return; }\n"
            +   DATA_FIELD + ".put(name, null);\n"
            +   "}",
        type))

        // Static writer for PROXY_FIELDS, invoked reflectively below since the generated class is
        // only reachable through reflection.
        val addProxyMethod = CtNewMethod.make(
                "public static void addProxyMethod("
                +    "${String::class.java.name} name, "
                +    "${Method::class.java.name} method"
                +  ") {\n"
                +    PROXY_FIELDS + ".put(name, method);\n"
                + "}",
                type)
        type.addMethod(addProxyMethod)

        // Delegates are registered before the class is defined, so DELEGATES is filled even when
        // defining it fails afterwards.
        registerDelegates(clazz, fieldName2fieldIndex)

        val proxyClass: Class<*>
        try
        {
            // Defining into the source's loader lets the classOrNull lookup at the start find this
            // proxy on later calls.
            proxyClass = @Suppress("DEPRECATION") type.toClass(clazz.classLoader)
        }
        catch (e: CannotCompileException)
        {
            // If definition fails but a class of that name can now be loaded, that class is
            // returned without this call filling its PROXY_FIELDS; otherwise the failure is
            // rethrown wrapped in RuntimeException.
            val loadedProxy = classOrNull(clazz, proxyClassName)
            if (loadedProxy==null) throw RuntimeException(e)
            else
            {
                @Suppress("UNCHECKED_CAST") return loadedProxy as Class<Source>
            }
        }

        val addProxy = proxyClass.getMethod(addProxyMethod.name,
                String::class.java,
                Method::class.java)
        // proxyNames maps setter name to field name, so after this loop PROXY_FIELDS maps a field
        // such as name to a public method named setName; every public method of that name is
        // passed and the last one seen wins.
        for (method in proxyClass.methods)
        {
            val name = proxyNames[method.name]
            if (name==null) continue
            addProxy.invoke(null, name, method)
        }

        @Suppress("UNCHECKED_CAST")
        return proxyClass as Class<Source>
    }



    // Any method with no parameters and a non-void return counts, if its name passes the name
    // check.
    fun getGetterFieldName(method: Method): String?
    {
        if (method.parameterTypes.size > 0) return null
        if (Void.TYPE==method.returnType) return null

        return getGetterFieldName(method.name)
    }

    // getFoo gives foo and getURL gives uRL, since only the fourth character is lowercased; get
    // alone and getClass give null, and names passing isKotlinIsGetter are kept whole.
    fun getGetterFieldName(name: String): String?
    {
        if ("getClass"==name) return null

        if (name.startsWith("get") && name.length >= 4)
        {
            val firstLetter = Character.toLowerCase(name[3])
            val rest = name.substring(4)
            return firstLetter.toString() + rest
        }

        if (name.isKotlinIsGetter()) return name

        return null
    }



    // Picks the first public method, in getMethods order, with the setter name and one parameter
    // of the field type or a subtype: for a String field name, setName(String) matches but
    // setName(Object) does not.
    fun findSetter(
            type: Class<*>,
            fieldName: String,
            fieldType: Class<*>
    ): Method?
    {
        val setterName = getSetterName(fieldName)
        for (method in type.methods)
            if (setterName==method.name
                    && method.parameterTypes.size==1
                    && fieldType.isAssignableFrom(method.parameterTypes[0]))
            {
                return method
            }

        return null
    }



    // For a field name passing isKotlinIsGetter the two-letter prefix is dropped, so isOpen would
    // give setOpen; otherwise name gives setName. An empty name throws on the index access.
    fun getSetterName(fieldName: String): String
    {
        if (fieldName.isKotlinIsGetter()) {
            return "set" + Character.toUpperCase(fieldName[2]) + fieldName.substring(3)
        }
        return "set" + Character.toUpperCase(fieldName[0]) + fieldName.substring(1)
    }




    // Builds a new map and publishes it only when at least one field-name key is new; old entries
    // are copied in last, so an existing value is never replaced. The id and $type entries alone
    // do not count as new.
    private fun <Source> registerDelegates(clazz: Class<out Source>, fieldName2fieldIndex: Map<String, Int>)
    {
        try
        {
            GLOBAL_WRITE_LOCK.lock()
            val prevMap = DELEGATES
            val result = HashMap<Pair<Class<*>, String>, Field>(prevMap.size + 4)

            var added = 0

            // for ID
            if(!fieldName2fieldIndex.containsKey(ID))
            {
                result[clazz to ID] = NOTHING
            }

            // for type
            if(!fieldName2fieldIndex.containsKey(TYPE))
            {
                result[clazz to TYPE] = NOTHING
            }

            // for the fields
            for (name in fieldName2fieldIndex.keys)
            {
                // A Kotlin delegated property keeps its delegate in a field named after the
                // property plus $delegate; a miss is stored as NOTHING so later lookups need not
                // search again.
                val field = getDeclaredField(clazz, name + "\$delegate")
                @Suppress("UNCHECKED_CAST")
                val key = clazz to name
                if(field==null)
                {
                    result[key] = NOTHING
                }
                else
                {
                    // Private delegate fields are opened once here so callers can read them
                    // without further access checks.
                    field.isAccessible = true
                    result[key] = field
                }

                // check if this key must be added
                val isNew = !prevMap.containsKey(key)
                if(isNew) added++
            }

            // update the map
            if(added>0)
            {
                for((k,v) in prevMap) result[k] = v
                // The volatile write publishes the finished map, so readers see either the old or
                // the new map, never a partial one.
                DELEGATES = result
            }
        }
        catch (e: InterruptedException)
        {
            throw RuntimeException(e)
        }
        finally
        {
            GLOBAL_WRITE_LOCK.unlock()
        }
    }


    // For one getter selected in indices, generates a setter that stores the value in the data map
    // and an override of the getter that reads it back. Parameterized, final and void methods are
    // skipped, as is a field whose setter name was already produced.
    private fun tryGetter(type: CtClass, m: CtMethod,
                          proxyNames: HashMap<String, String>,
                          indices: Map<String, Int>)
    {
        val methodName = m.name
        val fieldIndex = indices[methodName] ?: -1
        if (fieldIndex < 0) return
        if (m.parameterTypes.size!=0) return

        if (isFinal(m)) return

        val erasedType = m.returnType
        if (erasedType==CtClass.voidType) return

        val fieldName = getGetterFieldName(methodName) ?: return

        val returnType = erasedType.name

        val proxyName = getSetterName(fieldName)
        if (proxyNames.containsKey(proxyName)) return
        proxyNames.put(proxyName, fieldName)

        // When PRIMITIVES_REV has an entry for the erased return type name, the setter boxes
        // through that entry's valueOf and the getter unboxes: for a return type named int the
        // getter ends in )).intValue().
        val simpleType = PRIMITIVES_REV[returnType]
        val box = if (simpleType!=null)
                "${simpleType.name}.valueOf(value)"
            else
                "value"
        val body = "public void $proxyName($returnType value){\n" +
            DATA_FIELD + ".put(\"" + fieldName + "\", " + box + ");\n" +
            "}"

        val genericSignature = m.genericSignature

        val pojoFacadeClassName = POJO::class.java.name + "Kt"
        val objectTypeName = className<Any>()

        val prefix: String
        var suffix: String
        var map = false
        if (simpleType!=null)
        {
            val canonicalName = simpleType.name
            // Casting to Number lets any stored number, for example a Long read as int, be
            // converted by its value method instead of failing a narrower cast.
            prefix = if(NUMBERS.contains(canonicalName))
                    "((${Number::class.java.name})("
                else
                    "((" + canonicalName + ")("
            suffix = "))." + returnType + "Value()"
        }
        else
        {
            // An array's source form ("java.lang.String[]") is not a loadable name, so the JVM form is loaded.
            val returnClazz = Class.forName(Descriptor.toJavaName(Descriptor.toJvmName(erasedType)))
            // Map-typed values are only cast; the map flag stops the collection step below from
            // changing the suffix.
            if(Map::class.java.isAssignableFrom(returnClazz))
            {
                prefix = "($returnType)"
                suffix = ""
                map = true
            }
            else
            {
                // Other values go through adapt of POJO's Kotlin file facade, with the erased
                // return class as the target.
                prefix = "($returnType)$pojoFacadeClassName.adapt("
                suffix = ", $returnType.class)"
            }
        }

        if (genericSignature!=null)
        {
            val signature = SignatureAttribute.toMethodSignature(genericSignature)
            val parameterType = signature.returnType
            if (parameterType is SignatureAttribute.ClassType && !map)
            {
                // For an Iterable or array return type the target becomes the first type
                // argument's class, so a List<Item> getter passes Item.class to adapt.
                if (isCollection(returnType))
                {
                    val arg = parameterType.typeArguments[0]
                    // An unbounded wildcard ("?") has no type, so its elements are adapted as objects.
                    suffix = ", " + (arg.type?.let { getJvmName(it) } ?: objectTypeName) + ".class)"
                }
            }

            val voidType = SignatureAttribute.BaseType("void")
            // The setter's generic signature takes the getter's generic return type as its
            // parameter, so reflection sees the same parameterized type on both.
            addGenericMethod(body, type, voidType, parameterType)

            // Getters carrying the JetBrains NotNull annotation, other than id and $type, throw
            // GapNullPropertyException with the field name and source class when the stored value
            // is null or absent.
            if (isNotNull(m) && fieldName!=ID && fieldName!=TYPE)
                addGenericMethod("public $returnType " + methodName + "(){\n"
                        + "${objectTypeName} result = " + DATA_FIELD + ".get(\"" + fieldName + "\");\n"
                        + "if(result == null) { throw new "
                        +  GapNullPropertyException::class.java.name
                            + "(\"" + fieldName + "\", getSourceClazz()); }"
                        + "return " + prefix + "result" + suffix + ";\n}", type, parameterType)
            else
                addGenericMethod("public $returnType " + methodName + "(){\n"
                        + "return " +prefix + DATA_FIELD + ".get(\"" + fieldName + "\")" + suffix + ";\n}", type, parameterType)
        }
        else
        {
            // Without a generic signature the same two methods are added with only erased types.
            addMethod(body, type)

            if (isNotNull(m) && fieldName!=ID && fieldName!=TYPE)
                addMethod("public $returnType $methodName(){"
                        + objectTypeName + " result = " + DATA_FIELD + ".get(\"" + fieldName + "\");\n"
                        + "if(result == null) { throw new "
                        + GapNullPropertyException::class.java.name
                        + "(\"" + fieldName + "\", getSourceClazz()); }"
                        + "\nreturn " +prefix + "result" + suffix + ";\n}",
                        type)
            else
                addMethod("public $returnType $methodName(){\n" +
                        "return " + prefix + DATA_FIELD + ".get(\"" + fieldName + "\")" + suffix + ";\n}",
                        type)
        }

    }

    private fun getJvmName(t: SignatureAttribute.ObjectType): String {
        // A ClassType is named by its dotted class name, other object types such as type variables
        // or arrays by their signature text.
        return if(t is SignatureAttribute.ClassType) t.name else t.toString()
    }

    private fun isCollection(t: String) = Iterable::class.java.isAssignableFrom(Class.forName(t)) || Class.forName(t).isArray


    // Kotlin's infix and binds tighter than !=, so this tests the FINAL bit.
    private fun isFinal(m: CtMethod) = m.modifiers and javassist.Modifier.FINAL != 0

    // m.annotations instantiates the annotations, so their classes must be loadable; the check
    // also accepts subtypes of NotNull.
    private fun isNotNull(m: CtMethod) = m.annotations.any {
        it is Annotation && NotNull::class.java.isAssignableFrom(it.annotationClass.java)
    }

    private fun addMethod(body: String, type: CtClass) {
        try {
            val proxyMethod = CtNewMethod.make(body, type)
            type.addMethod(proxyMethod)
        } catch (e: CannotCompileException) {
            throw RuntimeException("Cannot compile " + body, e)
        }
    }

    private fun addGenericMethod(body: String, type: CtClass,
                                 returnType: SignatureAttribute.Type,
                                 vararg parameterTypes: SignatureAttribute.Type) {
        try {
            val proxyMethod = CtNewMethod.make(body, type)
            val signature = SignatureAttribute.MethodSignature(null, parameterTypes, returnType, null)
            proxyMethod.setGenericSignature(signature.encode())
            type.addMethod(proxyMethod)
        } catch (e: CannotCompileException) {
            throw RuntimeException("Cannot compile " + body, e)
        }

    }







    private inline fun <reified T> className(): String {
        return T::class.java.name
    }


    // Asks the source's own loader, so a proxy defined earlier into that loader is found by name.
    private fun classOrNull(source: Class<*>, name: String): Class<*>?
    {
        try
        {
            return source.classLoader.loadClass(name)
        }
        catch (e: ClassNotFoundException)
        {
            return null
        }
    }

    // Returns the first declared field of that name, private ones included, from clazz or its
    // superclasses; an interface is searched only itself since its superclass is null.
    private fun getDeclaredField(source: Class<*>, path: String): Field?
    {
        var clazz = source
        while (true)
        {
            try
            {
                return clazz.getDeclaredField(path)
            }
            catch (e: NoSuchFieldException)
            {
                val superClazz = clazz.superclass
                if (superClazz!=null) clazz = superClazz
                else return null
            }

        }
    }

}
