/*
 * Lazily created singleton that asks the directory service for user email addresses and sends
 * notifications through Mail, using the host from PortalProperties. Each lookup sends a
 * directory_lookup_email request carrying the username to DirectoryService; error messages are
 * localized with the current PortalLocale.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.services.ServiceRequestObj;
import com.torrovo.nxj.bpm.engine.services.ServiceResponseObj;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.util.Mail;

public class PortalEmailModule {
    private static PortalEmailModule theInstance = null;

    private PortalEmailModule() {
    }

    /**
     * Returns true when the directory request succeeds and false when it fails; a null username
     * throws instead.
     */
    public boolean checkUserId(String username) throws PortalException{
		if (username == null){
			throw new PortalException ( Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", 
				"User does not exist. Please enter a valid user id." ) );
		}

		ServiceRequestObj req = new ServiceRequestObj("directory_lookup_email","policy");
		req.setParameter("username", username);
		ServiceResponseObj response = req.send("DirectoryService");

		if (!response.failed()){
			return true ;
		} 
		
		return false;
	}

   public static PortalEmailModule getInstance() {
        if (theInstance == null)
            theInstance = new PortalEmailModule();

        return theInstance;
    }


    public String lookupEmail(String username) throws PortalException {
		if (username == null){
			throw new PortalException(Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.userNameMissingForEmail.txt"));
		}

        ServiceRequestObj req = new ServiceRequestObj("directory_lookup_email", "policy");

        req.setParameter("username", username);

        ServiceResponseObj response = req.send("DirectoryService");
        if (response.failed() == false) {
            // The address is read from the response's email value; a failed request throws a
            // localized error naming the user.
            String email = (String) response.getReturnValue("email",
                String.class);

            return email;
        }

        throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.getEmail.fmt", username));

    }

    public void sendNotification (String to, String from, String subject, String message)
                            throws PortalException {
      String sender = null;
      String receiver = null;

	  PortalProperties properties = new PortalProperties();
	  String emailHost = properties.getEmailHostname();

      try {
        // Both parties are given as usernames and are resolved to addresses first, recipient then
        // sender, with trimNotNull applied to each result before sending.
        receiver = ProcessHelper.trimNotNull(lookupEmail(to));
        sender = ProcessHelper.trimNotNull(lookupEmail(from));
        Mail.sendmail(receiver, sender, subject, message, emailHost);
      }
      catch (PortalException e) {
        // A failure in either lookup is rethrown as a notification error naming the recipient,
        // with the original exception as cause.
        throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.emailNotification.fmt",to), e );
      }
    }
}
