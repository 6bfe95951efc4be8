package telnobex;

class IdentityInfo
{
	String ApiKey;

	String DevicePrivateKeyEn;

	String DataSendingMode;

	int RefreshTime;

	String IMSI;

	String IMEI;
}
