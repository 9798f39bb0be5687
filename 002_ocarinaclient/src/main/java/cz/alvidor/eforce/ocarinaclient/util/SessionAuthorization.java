/*
 * Decides whether the current caller may change the session: allowed when the CANgui address is
 * LOCAL or SecurityUtils reports a current user.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import cz.alvidor.eforce.ocarinaclient.security.SecurityUtils;
import cz.alvidor.eforce.ocarinaclient.service.AddressService;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SessionAuthorization")
public class SessionAuthorization {
    private SessionService service;

    public boolean canModify() {
        // Either condition alone suffices; the user lookup is skipped for a local address.
        return service.getCanGuiAddress() == AddressService.CanGuiAddress.LOCAL || SecurityUtils.getCurrentUser() != null;
    }

    @Autowired
    public void setService(SessionService service) {
        this.service = service;
    }
}
