/*
 * Callbacks from a share engine about share results and authorization. A successful authorization
 * carries its access token.
 */
package apps.share;

/**
 * 分享引擎的回调. oauthDidAuthorizeError gets a message or an array of the SDK's result and error.
 */
public interface AppsWeiboEngineListener {

	public void uShareSuccess();

	public void uShareFail();

	public void oauthDidAuthorizeError(Object error);

	public void oauthDidAuthorizeSuccess(String accessToken);

	public void uCanShareHere();

	public void oauthDidNotAuthorize();
}
