package Contacts;

import Syncronization.MailHeaders;

/**
 * Header handler with an isUpdate flag that starts true.
 */
public class ContactSyncFlags extends MailHeaders {
    protected boolean isUpdate = true;
    
    public ContactSyncFlags() {
  }
}
