package accenture.cas.ngm.plugins.dba.webcall;

import accenture.cas.ngm.plugins.dba.webcall.internal.CasWebCallHandlerSecureImp;
import accenture.cas.ngm.plugins.dba.webcall.internal.CasWebCallHandlerVanillaImp;

import java.util.Locale;

@SuppressWarnings("unused")
public class CasWebCallHandler {

	public CasWebCallResponse handle(final CasWebCallRequest request) throws Exception {
		
		CasWebCallHandlerVanillaImp handler;
		if (request.getUrl().toLowerCase(Locale.ENGLISH).startsWith("https://")) handler = new CasWebCallHandlerSecureImp(); else handler = new CasWebCallHandlerVanillaImp();
		return handler.handle(request);
	}
}
