/*
 * Holds immutable Google Analytics-style campaign values and renders them as a referrer query
 * string. Builder collects the values through separate setters, and create copies them into a new
 * instance. toString appends each non-empty value as name=value in a fixed order without encoding
 * it; HomepackUtil encodes the whole result when it builds the market URI.
 */
package com.quabevik.homepackutil.android;

import android.text.TextUtils;

/**
 *
 * <h3>参照URLのビルド</h3> <dl>
 *
 * <dt>URL</dt> <dd>urlencode(utm_source={キャンペーン ソース}[&amp;[
 * utm_medium={キャンペーン メディア}][
 * &amp;utm_term={キャンペーン キーワード}][&amp;utm_content={キャンペーン コンテンツ}][&amp;utm_campaign={キャンペーン
 * 名称}])</dd> </dl>
 *
 */
public class ReferrerUrlParam {

	private final String campaignSource;
	private final String campaignMedium;
	private final String campaignTerm;
	private final String campaignContent;
	private final String campaignName;
	private final String campaignBuzz;

	public ReferrerUrlParam(String campaignSource, String campaignMedium,
			String campaignTerm, String campaignContent, String campaignName, String campaignBuzz) {
		this.campaignSource = campaignSource;
		this.campaignMedium = campaignMedium;
		this.campaignTerm = campaignTerm;
		this.campaignContent = campaignContent;
		this.campaignName = campaignName;
		this.campaignBuzz = campaignBuzz;
	}

	@Override
	public String toString() {
		// Fields are appended in the order source, medium, term, content, campaign, buzz. For
		// example, source g, medium cpc and buzz x with the rest empty give
		// utm_source=g&utm_medium=cpc&utm_buzz=x, and all empty gives an empty string.
		StringBuilder builder = new StringBuilder();
		// キャンペーン ソース（utm_source）＜必須＞
		// キャンペーン ソース パラメータは、リンク元を特定します。たとえば、
		// google、citysearch、newsletter4、b2b partner などを指定します。
		if (!TextUtils.isEmpty(campaignSource)) {
			builder.append("utm_source=" + campaignSource);
		}
		// キャンペーン メディア（utm_medium）＜必須＞
		// CPC や email など、リンクの種類についての情報を指定します。
		if (!TextUtils.isEmpty(campaignMedium)) {
			builder.append("&utm_medium=" + campaignMedium);
		}
		// キャンペーン キーワード（utm_term）
		// この値は、有料のキーワード検索に使用します。
		// この検索キーワードに関するレポートが
		// [広告文] セクションに表示されます。
		if (!TextUtils.isEmpty(campaignTerm)) {
			builder.append("&utm_term=" + campaignTerm);
		}
		// キャンペーン コンテンツ（utm_content）
		// 同じ URL を指す広告やリンクの区別に使用します。
		if (!TextUtils.isEmpty(campaignContent)) {
			builder.append("&utm_content=" + campaignContent);
		}
		// キャンペーン 名称（utm_campaign）
		// キャンペーンの ID など、商品を識別する名前を指定します。
		if (!TextUtils.isEmpty(campaignName)) {
			builder.append("&utm_campaign=" + campaignName);
		}
		// キャンペーン 独自パラメータ, Buzz用.
		// （utm_buzz）
		if (!TextUtils.isEmpty(campaignBuzz)) {
			builder.append("&utm_buzz=" + campaignBuzz);
		}
		return builder.toString();
	}

	/**
	 * Fields start as null, and TextUtils.isEmpty treats null as empty, so any value never set is
	 * left out of toString. The setters return void, so calls cannot be chained.
	 */
	public static class Builder {
		private String campaignSource;
		private String campaignMedium;
		private String campaignTerm;
		private String campaignContent;
		private String campaignName;
		private String campaignBuzz;

		public void setCampaignSource(String campaignSource) {
			this.campaignSource = campaignSource;
		}

		public void setCampaignMedium(String campaignMedium) {
			this.campaignMedium = campaignMedium;
		}

		public void setCampaignTerm(String campaignTerm) {
			this.campaignTerm = campaignTerm;
		}

		public void setCampaignContent(String campaignContent) {
			this.campaignContent = campaignContent;
		}

		public void setCampaignName(String campaignName) {
			this.campaignName = campaignName;
		}

		public void setCampaignBuzz(String campaignBuzz) {
			this.campaignBuzz = campaignBuzz;
		}

		/**
		 * Each call returns a new instance from the current values, so the builder can be changed
		 * and used again.
		 */
		public ReferrerUrlParam create() {
			return new ReferrerUrlParam(campaignSource, campaignMedium,
					campaignTerm, campaignContent, campaignName, campaignBuzz);
		}
	}
}
