package jetbrains.jetpass.rest.common

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response

/** The application's classpath resource at [path] as the answer's body; 404 when the application has none. */
fun Response.ResponseBuilder.classpathResourceEntity(path: String): Response.ResponseBuilder =
    entity(Thread.currentThread().contextClassLoader.getResourceAsStream(path) ?: throw NotFoundException(path))
