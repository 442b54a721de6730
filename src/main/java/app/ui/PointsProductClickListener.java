/*
 * Click handler for PointsProductDetailActivity: action 0 closes the screen, action 1 runs the
 * redeem checks for the loaded product and opens checkout, and any other action reloads the
 * product. The redeem path reads both the product and the points summary from the activity, so it
 * depends on both having been loaded first.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.model.PointsProduct;
import app.model.PointsSummary;

import com.cysara.changliao.PointsCheckoutActivity;
import com.cysara.changliao.PointsProductDetailActivity;

import androidx.appcompat.app.AlertDialog;

public final class PointsProductClickListener implements View.OnClickListener {
    @Override public final void onClick(View view) {
        PointsProductDetailActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                PointsProduct pointsProduct = activity.product;
                // Without a loaded product the click does nothing, not even a toast.
                if (pointsProduct != null) {
                    PointsSummary pointsSummary = activity.pointsSummary;
                    // A missing summary gets a wait-for-points toast instead of failing later
                    // checks.
                    if (pointsSummary == null) {
                        activity.showToast("请等待积分信息加载完成");
                    } else if (pointsSummary.getRealNameRequired() && !pointsSummary.getIdentityApproved() && !pointsSummary.getRedemptionWhitelisted()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("请先完成实名认证");
                        builder.setMessage("完成实名认证后即可兑换商品。");
                        builder.setNegativeButton("稍后再说", null);
                        builder.setPositiveButton("去实名认证", new IdentityPromptListener(6, activity));
                        builder.show();
                    } else if (pointsProduct.getStock() <= 0) {
                        activity.showToast("商品已售罄");
                    } else if (pointsSummary.getPoints() < pointsProduct.getPoints()) {
                        activity.showToast("积分不足，签到可积累积分");
                    } else {
                        // Checkout receives only the product id as an extra.
                        activity.startActivity(new Intent(activity, (Class<?>) PointsCheckoutActivity.class).putExtra("productId", pointsProduct.getId()));
                    }
                }
                break;
            }
            default: {
                activity.loadProduct();
                break;
            }
        }
    }

    public final PointsProductDetailActivity activity;
    public final int action;

    public PointsProductClickListener(PointsProductDetailActivity pointsProductDetailActivity, int action) {
        this.action = action;
        this.activity = pointsProductDetailActivity;
    }
}
