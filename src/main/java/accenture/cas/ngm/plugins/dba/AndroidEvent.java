package accenture.cas.ngm.plugins.dba;

/**
 * An event that the app hands to the native engine through DBAdapter.sendEvent.
 */
public class AndroidEvent {
}
