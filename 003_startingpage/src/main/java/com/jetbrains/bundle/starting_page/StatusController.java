/*
 * Maps GET /bundle/startingPageStatus to a handler that does nothing and returns no body, so a
 * request only shows that the mapping answers.
 */
package com.jetbrains.bundle.starting_page;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bundle/startingPageStatus")
public class StatusController {

	@RequestMapping(method = RequestMethod.GET)
	public void getAllServices() {

	}
}
