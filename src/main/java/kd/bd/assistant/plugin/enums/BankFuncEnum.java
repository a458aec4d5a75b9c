package kd.bd.assistant.plugin.enums;

/**
 * 银企接口功能。The values are matched against a bank account's bebankfunc by substring, so no
 * value contains another.
 */
public enum BankFuncEnum {
	// 查询
	QUERY("query"),
	// 付款
	PAY("pay"),
	// 收款
	RECEIPT("receipt"),
	// 电子商业汇票
	ECD("ecd"),
	// 代理查询
	PROXYINQUIRY("proxyinquiry");

	private final String value;

	BankFuncEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
