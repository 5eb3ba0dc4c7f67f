/*
 * A GET on /wizard/status does no work and returns 200 with an empty body, so callers only learn
 * that the server answers.
 */
package com.jetbrains.installer.rest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/wizard/status")
public class StatusController {
    @RequestMapping(method = RequestMethod.GET)
    public void getStatus() {
    }
}
