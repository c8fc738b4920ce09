/*
 * Realm model that pairs a ctxNode value with a certificate held as a string. Both fields are
 * @Required, so neither may be null, and with no primary key, duplicate pairs are allowed.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class RSecurePinCertificate extends RealmObject {

	@Required
	private String ctxNode;

	@Required
	private String certValue;

	public String getCtxNode() {
		return ctxNode;
	}

	public void setCtxNode(String ctxNode) {
		this.ctxNode = ctxNode;
	}

	public String getCertValue() {
		return certValue;
	}

	public void setCertValue(String certValue) {
		this.certValue = certValue;
	}
}
