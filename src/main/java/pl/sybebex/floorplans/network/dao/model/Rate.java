package pl.sybebex.floorplans.network.dao.model;

/**
 * The user's own rating of a project, stored locally under "rate" + projectId.
 */
public class Rate {
    private int projectId;
    private int points;
    private String review;

    public Rate() {
    }

    public Rate(int projectId, int points, String review) {
        this.projectId = projectId;
        this.points = points;
        this.review = review;
    }

    public int getPoints() {
        return points;
    }

    public String getReview() {
        return review;
    }
}
