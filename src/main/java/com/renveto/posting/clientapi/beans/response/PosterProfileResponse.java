/*
 * Response describing one poster: id and name, two rating counters, and that poster's posts split
 * into sellable and non-sellable lists. Each field is read from a snake_case JSON key through its
 * annotation, while status and message come from BaseResponse.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.BaseResponse;

import java.util.List;

public class PosterProfileResponse extends BaseResponse {

	@JsonProperty("poster_id")
	protected String posterId; 
	@JsonProperty("poster_name")
	protected String posterName; 
	/**
	 * Both counters are primitive ints, so a missing key reads as 0 and cannot be told apart from
	 * a real zero; a caller dividing totalRatings by rateCount must handle a zero count.
	 */
	@JsonProperty("total_ratings")
	protected int totalRatings; 
	@JsonProperty("rate_count")
	protected int rateCount; 
	/**
	 * Either list is null rather than empty when its key is absent from the JSON.
	 */
	@JsonProperty("sellable_posts")
	List<PostFound> sellablePosts;
	@JsonProperty("non_sellable_posts")
	List<PostFound> nonSellablePosts;
	
	public PosterProfileResponse() {}
	
	public PosterProfileResponse(String status, String message) {
		super(status, message);
	}
	
	/**
	 * Wraps a plain BaseResponse, leaving the ids and lists null and both counters 0.
	 */
	public PosterProfileResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public String getPosterId() {
		return posterId;
	}
	public void setPosterId(String posterId) {
		this.posterId = posterId;
	}
	public String getPosterName() {
		return posterName;
	}
	public void setPosterName(String posterName) {
		this.posterName = posterName;
	}
	public int getTotalRatings() {
		return totalRatings;
	}
	public void setTotalRatings(int totalRatings) {
		this.totalRatings = totalRatings;
	}
	public int getRateCount() {
		return rateCount;
	}
	public void setRateCount(int rateCount) {
		this.rateCount = rateCount;
	}
	public List<PostFound> getSellablePosts() {
		return sellablePosts;
	}
	public void setSellablePosts(List<PostFound> sellablePosts) {
		this.sellablePosts = sellablePosts;
	}
	public List<PostFound> getNonSellablePosts() {
		return nonSellablePosts;
	}
	public void setNonSellablePosts(List<PostFound> nonSellablePosts) {
		this.nonSellablePosts = nonSellablePosts;
	}

	@Override
	public String toString() {
		return "PosterProfileResponse [posterId=" + posterId + ", posterName="
				+ posterName + ", totalRatings=" + totalRatings
				+ ", rateCount=" + rateCount + ", sellablePosts="
				+ sellablePosts + ", nonSellablePosts=" + nonSellablePosts
				+ ", status=" + status + ", message=" + message + "]";
	}
	
	
}
