/*
 * Reports whether cancellation is requested, which ExchangedData polls while waiting.
 */
package accenture.cas.ngm.plugins.dba;

interface ICancellable {
	boolean IsCancelling();
}
