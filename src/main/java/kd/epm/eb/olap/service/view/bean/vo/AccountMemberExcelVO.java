/*
 * Extends the Excel member row with account-only data: an account type code, a debit/credit
 * direction and a set of metric strings. The two trans methods turn cell text into stored codes by
 * lookups on the VoAssistUtils held by the SaveMemberContext, while the plain setters store values
 * as given.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class AccountMemberExcelVO extends MemberExcelVO {

	private String accountType = null;

	public String getAccountType() {
		// The default is filled in and kept on first read, so after setAccountType(null), or a
		// transAccountType lookup that yields null, the getter returns "50".
		if (accountType == null) {
			// default account type code
			accountType = "50";
		}

		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void transAccountType(String accountTypeStr, SaveMemberContext context) {
		this.accountType = context.getVoAssistUtils().getAccountType().get(accountTypeStr);
	}

	private String debitCredit = null;

	public String getDrcrdirect() {
		return debitCredit;
	}

	public void setDrcrdirect(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public void transDirection(String debitCreditStr, SaveMemberContext context) {
		this.debitCredit = context.getVoAssistUtils().getAccountDebitCreDit().get(debitCreditStr);
	}

	private Set<String> metrics = Sets.newHashSet();

	public Set<String> getMetrics() {
		return metrics;
	}

	public void setMetrics(Set<String> metrics) {
		this.metrics = metrics;
	}

	public void addMetric(String metric) {
		if (StringUtils.isEmpty(metric)) {
			return;
		}
		// Empty metric text is dropped before this point; a null set only occurs after
		// setMetrics(null), and the replacement LinkedHashSet keeps insertion order, unlike the
		// initial HashSet.
		if (metrics == null) {
			metrics = new LinkedHashSet<>();
		}
		metrics.add(metric);
	}

}
