// Stand-in for the web runtime's REST Resource marker: the interface every root resource of the old REST API
// implements, by which the REST servlet finds the resources among the Spring beans.
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
