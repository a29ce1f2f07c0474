/*
 * Holds a ride rating's comment, score and ride id. The ride id can be set but not read back, and
 * the score is set as an int but read as a nullable Integer.
 */
package com.peldafen.passenger.data.models;

public class Rating extends Model {

    private String comment;
    private Integer score;
    private String rideId;

    public Rating() {
    }

    public String getComment() {
        return comment;
    }

    public Integer getScore() {
        return score;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
