/*
 * Realm model that records one push authentication request for a user. It holds the sender, title
 * and content to show, token and signature data, a status, failure and rejection details, and time
 * values. It has no primary key, so rows are found only by querying fields such as transactionId
 * and userId. Only those two strings are @Required; the other strings may be null, and numeric and
 * boolean fields default to 0 or false.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class RPushAuthentication extends RealmObject {

	/**
	 * Realm refuses to store this object while transactionId is null; uniqueness is not enforced,
	 * so the same id may appear in several rows.
	 */
	@Required
	private String transactionId;
	private String sender;
	private String title;
	private String content;
	/**
	 * Code fields such as authType are primitive ints, so an unset value reads as 0 and cannot be
	 * told apart from an explicit 0.
	 */
	private int authType;
	private String ctxNode;
	private String uniqueTokenIdentifier;
	/**
	 * time and expiryDate are raw longs; this class fixes no unit or clock, so writers and readers
	 * must agree on one.
	 */
	private long time;
	/**
	 * status, failureCode and rejectionReasonCode are plain ints whose meanings are defined
	 * outside this model.
	 */
	private int status;
	/**
	 * The push signature request and its response are kept as opaque strings that this class never
	 * parses.
	 */
	private String pushSignatureInfo;
	private String pushSignatureResponse;
	private String otpProvider;
	private String otpId;
	private int failureCode;
	private String failureMessage;
	private long expiryDate;
	private String digest;
	private String rejectionReason;
	private int rejectionReasonCode;
	private int opType;
	private String param;
	private String xmlStyleSheet;
	private String credentials;
	private int credAuthMode;
	private int tokenSelect;
	private int tokenType;
	private int selectConfirm;
	private String service;
	/**
	 * Required like transactionId, so a row cannot be saved without its owning user id.
	 */
	@Required
	private String userId;
	private String contentType;
	/**
	 * Boolean flags default to false when not set.
	 */
	private boolean hideHeader;
	private boolean base64;

	public String getTransactionId() {
		return this.transactionId;
	}

	/**
	 * On a managed object, this setter and every other setter must run inside a Realm write
	 * transaction.
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getSender() {
		return this.sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAuthType() {
		return this.authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getCtxNode() {
		return this.ctxNode;
	}

	public void setCtxNode(String ctxNode) {
		this.ctxNode = ctxNode;
	}

	public String getUniqueTokenIdentifier() {
		return this.uniqueTokenIdentifier;
	}

	public void setUniqueTokenIdentifier(String uniqueTokenIdentifier) {
		this.uniqueTokenIdentifier = uniqueTokenIdentifier;
	}

	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPushSignatureInfo() {
		return pushSignatureInfo;
	}

	public void setPushSignatureInfo(String pushSignatureInfo) {
		this.pushSignatureInfo = pushSignatureInfo;
	}

	public String getPushSignatureResponse() {
		return pushSignatureResponse;
	}

	public void setPushSignatureResponse(String pushSignatureResponse) {
		this.pushSignatureResponse = pushSignatureResponse;
	}

	public String getOtpProvider() {
		return otpProvider;
	}

	public void setOtpProvider(String otpProvider) {
		this.otpProvider = otpProvider;
	}

	public String getOtpId() {
		return otpId;
	}

	public void setOtpId(String otpId) {
		this.otpId = otpId;
	}

	public int getFailureCode() {
		return failureCode;
	}

	public void setFailureCode(int failureCode) {
		this.failureCode = failureCode;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}

	public int getRejectionReasonCode() {
		return rejectionReasonCode;
	}

	public void setRejectionReasonCode(int rejectionReasonCode) {
		this.rejectionReasonCode = rejectionReasonCode;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getXmlStyleSheet() {
		return xmlStyleSheet;
	}

	public void setXmlStyleSheet(String xmlStyleSheet) {
		this.xmlStyleSheet = xmlStyleSheet;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public int getCredAuthMode() {
		return credAuthMode;
	}

	public void setCredAuthMode(int credAuthMode) {
		this.credAuthMode = credAuthMode;
	}

	public int getTokenSelect() {
		return tokenSelect;
	}

	public void setTokenSelect(int tokenSelect) {
		this.tokenSelect = tokenSelect;
	}

	public int getTokenType() {
		return tokenType;
	}

	public void setTokenType(int tokenType) {
		this.tokenType = tokenType;
	}

	public int getSelectConfirm() {
		return selectConfirm;
	}

	public void setSelectConfirm(int selectConfirm) {
		this.selectConfirm = selectConfirm;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isHideHeader() {
		return hideHeader;
	}

	public void setHideHeader(boolean hideHeader) {
		this.hideHeader = hideHeader;
	}

	public boolean isBase64() {
		return base64;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

}
