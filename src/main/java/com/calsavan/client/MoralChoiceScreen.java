package com.calsavan.client;

import com.calsavan.network.MoralChoiceResponsePayload;
import com.calsavan.story.MoralChoiceId;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client screen pushed by the server during specific emotionally-charged
 * moments in the story.
 *
 * <h3>Display rules</h3>
 * <ul>
 *   <li>Full-screen semi-transparent veil</li>
 *   <li>Large isolated panel centred on screen</li>
 *   <li>Prompt wrapped across multiple lines</li>
 *   <li>Three option buttons, each with a coloured accent bar</li>
 * </ul>
 *
 * <h3>Timeout</h3>
 * If {@link MoralChoiceId#timed} is {@code true}, a countdown bar drains
 * over 200 ticks (~10 s). When it expires the screen auto-closes and sends
 * -1 to the server. If not timed, the game is paused while the screen is open.
 */
public class MoralChoiceScreen extends Screen {

    // ── Layout ────────────────────────────────────────────────────────────────

    private static final int PANEL_W     = 460;
    private static final int PANEL_H     = 310;
    private static final int BTN_W       = PANEL_W - 40;
    private static final int BTN_H       = 26;
    private static final int BTN_GAP     = 8;
    private static final int BTN_BOTTOM_PAD = 22;
    private static final int ACCENT_W    = 4;
    /**
     * 200 ticks is 10 s at 20 ticks per second.
     */
    private static final int TIMEOUT_TICKS = 200;   // 10 s

    // ── Palette — desaturated, cold, factual ──────────────────────────────────

    private static final int COL_RESOLVE    = 0xFFAA4444;   // cold red-brown
    private static final int COL_SUBMISSION = 0xFF4466AA;   // cold blue-grey
    private static final int COL_ISOLATION  = 0xFF666666;   // neutral grey
    private static final int COL_PROMPT     = 0xFFCCCCCC;   // flat off-white
    private static final int COL_TIMER_FULL = 0xFF555555;   // drain bar (full)
    private static final int COL_TIMER_LOW  = 0xFF883333;   // drain bar (< 33%)

    // ── State ─────────────────────────────────────────────────────────────────

    private final MoralChoiceId choice;
    private float openAnim    = 0f;   // 0 → 1 (fully open)
    private int   ticksPassed = 0;
    private boolean answered  = false;

    public MoralChoiceScreen(int choiceOrdinal) {
        super(Component.literal(""));
        // choiceOrdinal must be a valid MoralChoiceId ordinal or this throws. Only the ordinal
        // travels between client and server, so both must share the enum order.
        this.choice = MoralChoiceId.values()[choiceOrdinal];
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        int cx  = this.width  / 2;
        int cy  = this.height / 2;
        int py  = cy - PANEL_H / 2;

        // Three buttons and two gaps: 26*3 + 8*2 = 94 px, ending 22 px above the panel bottom, so
        // btnY0 = py + 194. render() repeats this math for the accent bars, so keep both in step.
        int btnBlockH = BTN_H * 3 + BTN_GAP * 2;
        int btnY0     = py + PANEL_H - BTN_BOTTOM_PAD - btnBlockH;
        int bx        = cx - BTN_W / 2;

        // The server receives 0, 1 and 2 for resolve, submission and isolation; -1 is kept for the
        // timeout.
        addRenderableWidget(Button.builder(
                Component.literal(choice.optionResolve),
                btn -> respond(0))
                .bounds(bx, btnY0, BTN_W, BTN_H)
                .build());

        addRenderableWidget(Button.builder(
                Component.literal(choice.optionSubmission),
                btn -> respond(1))
                .bounds(bx, btnY0 + BTN_H + BTN_GAP, BTN_W, BTN_H)
                .build());

        addRenderableWidget(Button.builder(
                Component.literal(choice.optionIsolation),
                btn -> respond(2))
                .bounds(bx, btnY0 + 2 * (BTN_H + BTN_GAP), BTN_W, BTN_H)
                .build());
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        ticksPassed++;
        // Full at tick 15; tick 5 gives about 0.33.
        openAnim = Math.min(1f, ticksPassed / 15f);   // ~0.75 s to full open

        // Only timed prompts time out. answered stops a second reply after a click.
        if (choice.timed && !answered && ticksPassed >= TIMEOUT_TICKS) {
            // Auto-close — send -1 as the timeout answer
            respond(-1);
        }
    }

    // ── Background — kill the blur so our veil is the only darkness ───────────

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float pt) {
        // intentionally empty
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = this.width  / 2;
        int cy = this.height / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // ── Full-screen darkness veil ─────────────────────────────────────────
        int veilAlpha = (int)(openAnim * 200);
        // Black veil reaching 200/255 opacity.
        gfx.fill(0, 0, this.width, this.height, (veilAlpha << 24));

        // ── Panel background — near-black, no tint ────────────────────────────
        int panelAlpha = (int)(openAnim * 210);
        gfx.fill(px, py, px + PANEL_W, py + PANEL_H, (panelAlpha << 24) | 0x050505);

        // ── Panel border ──────────────────────────────────────────────────────
        int borderAlpha = (int)(openAnim * 160);
        int borderCol   = (borderAlpha << 24) | 0x444444;
        gfx.fill(px,              py,              px + PANEL_W, py + 1,        borderCol); // top
        gfx.fill(px,              py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, borderCol); // bottom
        gfx.fill(px,              py,              px + 1,       py + PANEL_H,  borderCol); // left
        gfx.fill(px + PANEL_W - 1, py,             px + PANEL_W, py + PANEL_H,  borderCol); // right

        // ── Prompt text — wrapped, centered ──────────────────────────────────
        int textAlpha = (int)(openAnim * 255);
        int textColor = (textAlpha << 24) | 0xCCCCCC;
        int maxWidth  = PANEL_W - 48;

        // Prompt lines step 13 px at lineHeight 9, starting at py + 26. About 12 lines fit before
        // the button stack at py + 194.
        List<FormattedCharSequence> wrapped =
                font.split(Component.literal(choice.prompt), maxWidth);
        int textY = py + 26;
        for (FormattedCharSequence line : wrapped) {
            gfx.drawCenteredString(font, line, cx, textY, textColor);
            textY += font.lineHeight + 4;
        }

        // Thin divider under prompt
        int divAlpha = (int)(openAnim * 70);
        gfx.fill(px + 30, textY + 6, px + PANEL_W - 30, textY + 7,
                (divAlpha << 24) | 0x666666);

        // ── Button accent bars ────────────────────────────────────────────────
        int btnBlockH = BTN_H * 3 + BTN_GAP * 2;
        int btnY0     = py + PANEL_H - BTN_BOTTOM_PAD - btnBlockH;
        int bx        = cx - BTN_W / 2;
        int accentAlpha = (int)(openAnim * 200);

        // 4 px bars 2 px left of each button, on the same y spans as init(). The & 0xFFFFFF drops
        // the palette's own alpha in favour of the animated one.
        gfx.fill(bx - ACCENT_W - 2, btnY0,              bx - 2, btnY0 + BTN_H,
                (accentAlpha << 24) | (COL_RESOLVE    & 0xFFFFFF));
        gfx.fill(bx - ACCENT_W - 2, btnY0 + BTN_H + BTN_GAP,
                                     bx - 2, btnY0 + 2 * BTN_H + BTN_GAP,
                (accentAlpha << 24) | (COL_SUBMISSION & 0xFFFFFF));
        gfx.fill(bx - ACCENT_W - 2, btnY0 + 2 * (BTN_H + BTN_GAP),
                                     bx - 2, btnY0 + 3 * BTN_H + 2 * BTN_GAP,
                (accentAlpha << 24) | (COL_ISOLATION  & 0xFFFFFF));

        // ── Buttons ───────────────────────────────────────────────────────────
        super.render(gfx, mouseX, mouseY, partialTick);

        // ── Timer drain bar (timed prompts only) ──────────────────────────────
        if (choice.timed) {
            // Fraction of time left: tick 100 gives 0.5, a 210 px fill. Below 0.33 (after tick
            // 134) the bar turns red.
            float progress = 1f - (float) ticksPassed / TIMEOUT_TICKS;
            progress = Math.max(0f, Math.min(1f, progress));

            int barW    = BTN_W;
            int barX    = cx - barW / 2;
            // The 4 px bar sits between the last button's bottom at py + 288 and the panel bottom.
            int barY    = py + PANEL_H - 10;
            int barFill = (int)(barW * progress);
            int barCol  = progress < 0.33f ? COL_TIMER_LOW : COL_TIMER_FULL;
            int barAlpha = (int)(openAnim * 180);

            // Track
            gfx.fill(barX, barY, barX + barW, barY + 4,
                    (barAlpha << 24) | 0x222222);
            // Fill — drains right-to-left
            gfx.fill(barX, barY, barX + barFill, barY + 4,
                    (barAlpha << 24) | (barCol & 0xFFFFFF));
        }
    }

    // ── Pause ──────────────────────────────────────────────────────────────────

    @Override
    public boolean isPauseScreen() {
        // If not timed, pause the game.
        return !choice.timed;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Can only be left by choosing (or by the timeout on timed prompts).
        return false;
    }

    // ── Respond ───────────────────────────────────────────────────────────────

    /**
     * Send the player's choice to the server and close the screen.
     * {@code selectedOption} is 0, 1 or 2 for the three buttons,
     * or {@code -1} for the auto-timeout.
     */
    private void respond(int selectedOption) {
        if (answered) return;
        // Set before sending, so a click and the timeout in the same tick produce one reply.
        answered = true;
        PacketDistributor.sendToServer(
                new MoralChoiceResponsePayload(choice.ordinal(), selectedOption));
        // Closes the screen directly; ESC cannot close it, see shouldCloseOnEsc.
        Minecraft.getInstance().setScreen(null);
    }
}
