/*
 * Builds a fixed 1080 × 1440 dp family-invite poster as a single composable tree that keeps no
 * state. A centred column runs from the brand lockup, headline and family name, through a
 * photo-collage card, the formatted invite code and a QR code for the invite link, down to a
 * footer band that a weighted spacer pins to the bottom. A stamp badge is overlaid in the
 * lower-right corner. Tile sizes, offsets and rotations come from PosterCollageLayout, and the QR
 * image comes from QrCodeEncoder. BrandSymbol is used both as the header mark and as the collage
 * placeholder when there are no photos.
 */
package com.sysatra.feature.profile.invite

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.feature.profile.R

/**
 * Every size is given in dp, so the poster's pixel size depends on the density it is composed at.
 * inviteUrl is only encoded into the QR image and inviteDisplayUrl is only shown as text, so the
 * two may differ. An empty collagePhotos list is allowed; the card then shows the brand symbol
 * instead of photos.
 */
@Composable
fun FamilyInvitePoster(
    familyName: String,
    inviteCode: String,
    inviteUrl: String,
    inviteDisplayUrl: String,
    collagePhotos: List<Bitmap>
) {
    // The outer Box lets the stamp badge sit over the column. The badge is declared after the
    // column, so it is drawn above it.
    Box(
        modifier = Modifier
            .size(1080.dp, 1440.dp)
            .background(SysaTraColors.background)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This 88 dp top margin and the fixed-height items below it together decide how much
            // height is left for the weighted spacer.
            Spacer(Modifier.height(88.dp))
            BrandLockup(showTagline = false)
            // Padding comes before width, height and background, so the 20 dp gap sits outside the
            // 48 × 1 dp accent line and is not coloured.
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .width(48.dp)
                    .height(1.dp)
                    .background(SysaTraColors.accent)
            )
            Text(
                text = stringResource(R.string.invite_poster_headline),
                modifier = Modifier.padding(top = 24.dp),
                color = SysaTraColors.textPrimary,
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = familyName,
                modifier = Modifier.padding(top = 8.dp),
                color = SysaTraColors.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )

            // The 80 dp side padding leaves the card 1080 − 160 = 920 dp wide.
            PosterCard(
                collagePhotos = collagePhotos,
                modifier = Modifier.padding(horizontal = 80.dp, vertical = 32.dp)
            )

            Text(
                text = stringResource(R.string.invite_poster_code_label),
                modifier = Modifier.padding(top = 48.dp),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp
            )
            // The raw code passes through FamilyInviteShareService.formatFamilyCode before
            // display. Monospace type with 8 sp letter spacing keeps every character the same
            // width.
            Text(
                text = FamilyInviteShareService.formatFamilyCode(inviteCode),
                modifier = Modifier.padding(top = 8.dp),
                color = SysaTraColors.textPrimary,
                fontSize = 68.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 8.sp
            )

            QrBlock(
                url = inviteUrl,
                modifier = Modifier.padding(top = 24.dp)
            )
            Text(
                text = stringResource(R.string.invite_poster_scan_label),
                modifier = Modifier.padding(top = 16.dp),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = inviteDisplayUrl,
                modifier = Modifier.padding(top = 4.dp),
                color = SysaTraColors.textTertiary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )

            // The weighted spacer takes whatever height the fixed items above leave over, which
            // pushes FooterBar to the bottom of the poster.
            Spacer(Modifier.weight(1f))
            FooterBar()
        }

        // The badge is aligned bottom-end, 48 dp from the right and 120 dp from the bottom. That
        // places it 20 dp above the 100 dp footer band.
        InviteStampBadge(
            stamp = stringResource(R.string.invite_poster_stamp),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 48.dp, bottom = 120.dp)
        )
    }
}

/**
 * The card holds the tinted collage area and, below it, a one-line hint row.
 */
@Composable
private fun PosterCard(
    collagePhotos: List<Bitmap>,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.lg.dp),
        color = SysaTraColors.surface,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The height comes from PosterCollageLayout.containerHeight, so this box and the tile
            // geometry are sized from the same source.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(PosterCollageLayout.containerHeight),
                contentAlignment = Alignment.Center
            ) {
                // matchParentSize gives the backdrop the size of the enclosing Box without taking
                // part in measuring it. Only the fixed height and the collage decide that size.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            SysaTraColors.primarySubtle,
                            RoundedCornerShape(SysaTraRadius.md.dp)
                        )
                )
                PosterPhotoCollage(
                    collagePhotos = collagePhotos,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Modifier order matters here. Clipping before the background rounds the tint, and the
            // second padding, placed after the background, puts the 12 dp and 10 dp insets inside
            // the tinted area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SysaTraColors.secondarySubtle)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(SysaTraColors.secondary.copy(alpha = 0.25f))
                )
                Text(
                    text = stringResource(R.string.invite_poster_hint),
                    color = SysaTraColors.secondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * QrCodeEncoder.encode is called directly in the composable body, outside remember, so it runs on
 * every recomposition of this block. When it returns null, a 200 dp box in the border colour takes
 * the image's place, so the block keeps the same size either way.
 */
@Composable
private fun QrBlock(url: String, modifier: Modifier = Modifier) {
    val bitmap = QrCodeEncoder.encode(url, 200)
    // 248 dp is the 200 dp image plus 24 dp of padding on each side, so the image exactly fills
    // the inner area.
    Surface(
        modifier = modifier.size(248.dp),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border)
    ) {
        Box(
            modifier = Modifier.padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null) {
                // contentDescription is null, so accessibility services skip this image.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(200.dp)
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .background(
                            SysaTraColors.border,
                            RoundedCornerShape(8.dp)
                        )
                )
            }
        }
    }
}

/**
 * A fixed 100 dp band in the primary colour holds three centred white lines. The title is at full
 * opacity, the brand line at 0.82 and the download line at 0.92.
 */
@Composable
private fun FooterBar() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(SysaTraColors.primary),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.invite_poster_footer_title),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.invite_poster_footer_brand),
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 11.sp
            )
            Text(
                text = stringResource(R.string.invite_poster_footer_download),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Stacks the symbol, the localized brand name and a fixed "SysaTra" line, with an optional tagline
 * under a thin 40 × 0.5 dp rule. The poster passes showTagline = false, so only the first three
 * parts appear there.
 */
@Composable
private fun BrandLockup(showTagline: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        BrandSymbol(modifier = Modifier.size(84.dp))
        Text(
            text = stringResource(R.string.invite_poster_brand_name),
            modifier = Modifier.padding(top = 12.dp),
            color = SysaTraColors.textPrimary,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "SysaTra",
            color = SysaTraColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.5.sp
        )
        if (showTagline) {
            Box(
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 8.dp)
                    .width(40.dp)
                    .height(0.5.dp)
                    .background(SysaTraColors.accent)
            )
            Text(
                text = stringResource(R.string.invite_poster_brand_tagline),
                color = SysaTraColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The mark is drawn from nested boxes only. Its offsets and sizes are fixed dp and do not scale
 * with the modifier's size. Before rotation, the side cards span from 36 + 22 = 58 dp left of
 * centre to 35 + 22 = 57 dp right of centre, about 115 dp in all, whatever size the box is given.
 */
@Composable
private fun BrandSymbol(modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        // The two side cards are drawn first and the centre card last, so it overlaps both. Every
        // card is centred, and the side cards are offset from the centre, so the mark keeps its
        // shape at any box size.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = (-36).dp, y = (-11).dp)
                .rotate(-12f)
                .size(width = 44.dp, height = 58.dp)
                .shadow(1.dp, RoundedCornerShape(4.dp))
                .clip(RoundedCornerShape(4.dp))
                .background(SysaTraColors.secondary)
        ) {
            // The inner box starts 4 dp below the card's top edge and is 44 dp tall. That leaves a
            // 4 dp coloured band at the top and 58 − 4 − 44 = 10 dp at the bottom, so the card
            // looks like a framed picture.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(SysaTraColors.background)
            )
        }
        // The right card is built the same way as the left one: 35 dp right, 1 dp up, turned 10°
        // clockwise. In each card, shadow comes before clip, so the shadow follows the rounded
        // outline and is not cut off.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 35.dp, y = (-1).dp)
                .rotate(10f)
                .size(width = 44.dp, height = 58.dp)
                .shadow(1.dp, RoundedCornerShape(4.dp))
                .clip(RoundedCornerShape(4.dp))
                .background(SysaTraColors.accent)
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(SysaTraColors.background)
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(width = 50.dp, height = 66.dp)
                .shadow(2.dp, RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(SysaTraColors.primary)
        ) {
            // The centre card is larger at 50 × 66 dp. It has a 6 dp top band and a 66 − 6 − 50 =
            // 10 dp bottom band.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(SysaTraColors.background)
            )
            // The 19 dp gradient disc is centred 22 + 9.5 = 31.5 dp below the card top. The
            // gradient runs outward from the disc's centre.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 22.dp)
                    .size(19.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xFFF0B58A),
                                SysaTraColors.primary,
                                SysaTraColors.primaryPressed
                            )
                        )
                    )
            )
            // The 8 dp disc is centred at 27 + 4 = 31 dp, almost on the gradient disc's centre.
            // Its background colour cuts a hole and leaves a ring.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 27.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.background)
            )
        }
    }
}

/**
 * Only the first three photos are used: index 0 is the hero, 1 the trailing tile and 2 the leading
 * tile; any later photos are ignored. Tiles are drawn trailing, then leading, then hero, so the
 * hero ends up on top. With two photos, only the trailing tile and the hero appear. With none, a
 * 140 dp brand symbol appears instead.
 */
@Composable
private fun PosterPhotoCollage(
    collagePhotos: List<Bitmap>,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.padding(horizontal = PosterCollageLayout.containerHorizontalPadding),
        contentAlignment = Alignment.Center
    ) {
        // Tiles are placed by offset inside a fixed footprint from PosterCollageLayout, so their
        // positions do not depend on the card's width. The outer Box centres that footprint.
        Box(
            modifier = Modifier.size(
                width = PosterCollageLayout.collageFootprintWidth,
                height = PosterCollageLayout.collageFootprintHeight
            )
        ) {
            if (collagePhotos.size >= 2) {
                // The destructured pair is used as offset's x and y, which sets the tile's
                // top-left corner within the footprint.
                val (x, y) = PosterCollageLayout.trailingTopLeft()
                PosterTile(
                    bitmap = collagePhotos[1],
                    width = PosterCollageLayout.trailingSideWidth,
                    height = PosterCollageLayout.trailingSideHeight,
                    rotation = PosterCollageLayout.trailingSideRotation,
                    modifier = Modifier.offset(x, y),
                    alpha = 0.92f
                )
            }
            // This check is separate from the one above, so a two-photo list shows the trailing
            // tile but no leading tile.
            if (collagePhotos.size >= 3) {
                val (x, y) = PosterCollageLayout.leadingTopLeft()
                PosterTile(
                    bitmap = collagePhotos[2],
                    width = PosterCollageLayout.leadingSideWidth,
                    height = PosterCollageLayout.leadingSideHeight,
                    rotation = PosterCollageLayout.leadingSideRotation,
                    modifier = Modifier.offset(x, y),
                    alpha = 0.92f
                )
            }
            if (collagePhotos.isNotEmpty()) {
                val (x, y) = PosterCollageLayout.heroTopLeft()
                PosterTile(
                    bitmap = collagePhotos.first(),
                    width = PosterCollageLayout.heroWidth,
                    height = PosterCollageLayout.heroHeight,
                    rotation = 0f,
                    modifier = Modifier.offset(x, y)
                )
            } else {
                BrandSymbol(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(140.dp)
                )
            }
        }
    }
}

/**
 * Modifiers apply in order: the caller's offset, then size, alpha, rotate, shadow, clip and
 * border. Because rotation comes first, the shadow, clip and border turn with the photo. Crop
 * scales the bitmap to cover width × height and trims the overflow while keeping its aspect ratio.
 * The surface-coloured border frames each tile.
 */
@Composable
private fun PosterTile(
    bitmap: Bitmap,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
    rotation: Float,
    modifier: Modifier = Modifier,
    alpha: Float = 1f
) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = modifier
            .size(width, height)
            .alpha(alpha)
            .rotate(rotation)
            .shadow(
                PosterCollageLayout.tileShadowElevation,
                RoundedCornerShape(PosterCollageLayout.tileCornerRadius)
            )
            .clip(RoundedCornerShape(PosterCollageLayout.tileCornerRadius))
            .border(
                PosterCollageLayout.tileBorderWidth,
                SysaTraColors.surface,
                RoundedCornerShape(PosterCollageLayout.tileCornerRadius)
            ),
        contentScale = ContentScale.Crop
    )
}

/**
 * Draws a double-ringed 68 dp circle in a fixed ink colour. A 2.5 dp ring follows the full box, a
 * 1 dp ring sits at 52 dp inside it, and the stamp text is centred at 26 sp.
 */
@Composable
private fun InviteStampBadge(stamp: String, modifier: Modifier = Modifier) {
    val ink = Color(0xFF8C3A30)
    Box(
        modifier = modifier.size(68.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(2.5.dp, ink, CircleShape)
        )
        Box(
            modifier = Modifier
                .size(52.dp)
                .border(1.dp, ink, CircleShape)
        )
        Text(
            text = stamp,
            color = ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
