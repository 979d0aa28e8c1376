// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level 0-20, saturation up to the food level, exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }

    public void addExhaustion(float exhaustion) {
        this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, 20));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + saturation, foodLevel));
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }

    /** One tick of hunger: exhaustion wears down saturation, then the food level. */
    public void tick() {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
    }
}
