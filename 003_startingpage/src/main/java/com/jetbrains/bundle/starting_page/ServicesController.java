/*
 * Lists the services shown on the starting page and reports a single service by id, turning the
 * provider's service model into the page's own Service and ServiceStatus objects. Statuses are
 * fetched only when the parsed fields parameter contains status. The list endpoint first drops
 * internal services except the admin service. It then makes one batch status lookup for the
 * remaining ids and joins each service to its status by id. A missing status leaves that service's
 * status null.
 */
package com.jetbrains.bundle.starting_page;

import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;
import com.jetbrains.bundle.starting_page.model.Service;
import com.jetbrains.bundle.starting_page.utils.ParamUtils;
import com.jetbrains.bundle.util.BundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bundle/services")
public class ServicesController {

	@Autowired
	ServicesInformationProvider	myServicesInformationProvider;

	@RequestMapping(method = RequestMethod.GET)
	public List<Service> getAllServices(@RequestParam(value="fields", required = false) String fieldsParam, HttpServletRequest request) {
		List<String> fields = ParamUtils.parseFields(fieldsParam);
		List<ServiceInfo> servicesInfo = getServicesInfo();
		// Starts empty so that, when status is not requested, every lookup below yields null and
		// the converted status stays null.
		Map<String, ServiceStatus> serviceStatusMap = new HashMap<>();
		if (fields.contains("status")) {
			// One batch call covers all visible ids instead of one call per service.
			serviceStatusMap = myServicesInformationProvider.getStatuses(deriveServiceIds(servicesInfo));
		}

		List<Service> resultServiceList = new ArrayList<>();
		for (ServiceInfo serviceInfo : servicesInfo) {
			ServiceStatus status = serviceStatusMap.get(serviceInfo.getId());
			resultServiceList.add(getService(serviceInfo, status, request));
		}
		return resultServiceList;
	}

	private Collection<String> deriveServiceIds(List<ServiceInfo> servicesInfoList) {
		Collection<String> result = new ArrayList<>();
		for (ServiceInfo serviceInfo : servicesInfoList) {
			result.add(serviceInfo.getId());
		}
		return result;
	}

	private List<ServiceInfo> getServicesInfo() {
		// Copied into a new list so that removing hidden entries leaves the provider's returned
		// collection untouched.
		List<ServiceInfo> servicesInfo = new ArrayList<>(myServicesInformationProvider.getAllServices());

		Iterator<ServiceInfo> it = servicesInfo.iterator();
		while (it.hasNext()) {
			if (!isVisibleOnStartingPage(it.next())) {
				it.remove();
			}
		}
		return servicesInfo;
	}

	private boolean isVisibleOnStartingPage(ServiceInfo serviceInfo) {
		// Internal services are hidden, with adminService as the single exception kept visible.
		return !serviceInfo.isInternal() || "adminService".equals(serviceInfo.getId());
	}

	@RequestMapping(value="/{id}", method = RequestMethod.GET)
	public Service getService(@PathVariable("id") String id, @RequestParam(value="fields", required = false) String fieldsParam,
			HttpServletRequest request) {
		List<String> fields = ParamUtils.parseFields(fieldsParam);
    	ServiceStatus serviceStatus;
    	if (fields.contains("status"))
    		serviceStatus = myServicesInformationProvider.getServiceStatus(id);
    	else
    		serviceStatus = null;
    	// Unlike the list endpoint, this response carries only the id and status; name, home URL
    	// and default flag stay unset, and the id is not checked against the known services.
    	return getService(id, serviceStatus);
	}

	private Service getService(ServiceInfo serviceInfo, ServiceStatus status, HttpServletRequest request){
		Service service = new Service();
		service.setId(serviceInfo.getId());
		service.setName(serviceInfo.getName());
		// The home URL is resolved against the current request through BundleUtil before it is
		// returned.
		service.setHomeUrl(BundleUtil.resolveServiceUrlForClient(request, serviceInfo.getHomeUrl()));
		service.setStatus(convert(status));
		service.setDefault(serviceInfo.isDefault());
		return service;
	}

	private Service getService(String id, ServiceStatus status){
		Service service = new Service();
		service.setId(id);
		service.setStatus(convert(status));
		return service;
	}

	private com.jetbrains.bundle.starting_page.model.ServiceStatus convert(ServiceStatus status) {
		// A status that was not requested or not reported maps to null rather than to an empty
		// status object.
		if (status == null) {
			return null;
		}
		com.jetbrains.bundle.starting_page.model.ServiceStatus serviceStatus = new com.jetbrains.bundle.starting_page.model.ServiceStatus();
		serviceStatus.setStatus(status.getStatus());
		serviceStatus.setDescription(status.getDescription());
		return serviceStatus;
	}
}
