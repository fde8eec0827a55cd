/*
 * Runs the per-tick behaviour of five enemy kinds (soldier, flying ball, cyborg, mine and yakuza),
 * each owning one sprite. A factory per kind builds the sprite from that kind's frame tables and
 * sets its stats. update caches position, facing and distances to a target that all enemies share
 * through setTarget, then calls a kind-specific think, which picks a state and an animation, and,
 * for every kind but the mine, a kind-specific animate, which moves the sprite and reacts to
 * particular frames or to the animation's end. The two hit methods damage an enemy from outside,
 * and applyPalette, prePaint and paint handle recoloring, hit flashes and a team mark.
 */
import javax.microedition.lcdui.Graphics;

// враг: солдат, летающий шар, киборг, мина или якудза
public final class Enemy implements Drawable
{
	// данные кадров солдата
	private static final int[] soldierSteps = { -2, -3, -2, -2, -3, -3, -4, -4, 0, 0, 0, 0, -3, -3, -1, -2, -2, -1, -1, -3, -2, 0, -3, -5, -3, 0, -1, 0 };
	/**
	 * Each steps/delays table has as many entries as the highest image index in that kind's frame
	 * sequences plus one: 28 here, for images 0 to 27. The tables are passed unchanged to
	 * map.createSprite.
	 */
	private static final int[] soldierDelays = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0};
	
	// данные кадров киборга
	private static final int[] cyborgSteps = { 1, 1, -1, 1, -1, 0, -2, 0, 0, 1, 0, 2, 1, 2, 3, 2, -1, -7, -7, -8, -4, -1, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Cyborg tables have 29 entries, matching images 0 to 28.
	 */
	private static final int[] cyborgDelays = {0, 0, 0, 0, 0, 0, 0, -4, -10, -13, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	// данные кадров якудзы
	private static final int[] yakuzaSteps = { 0, 0, -1, 0, 0, 0, 0, -5, -5, 0, 1, 1, 1, 1, 2, 2, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0 };
	/**
	 * Yakuza tables also have 29 entries. Some yakuza sequences hold negative entries, which reach
	 * the sprite unchanged.
	 */
	private static final int[] yakuzaDelays = {0, 0, 0, -4, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -4, 0, 0, 0, 0, 4, 4, 0, 0, 0};
	
	// данные кадров летающего шара
	private static final int[] ballSteps = {0, 0, 0, 0, 3, 2, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0, 2, 4, 5, 2};
	/**
	 * Ball tables have 20 entries, matching images 0 to 19.
	 */
	private static final int[] ballDelays = {0, 0, 0, 0, 1, 0, 2, 1, 0, 0, 1, 2, 2, 2, 2, 2, 1, 1, 3, 3};
	
	// у неподвижной мины данных кадров нет
	private static final int[] stillSteps = null;
	/**
	 * The mine passes null for both tables, so only its sequences, with images 0 to 14, are used.
	 */
	private static final int[] stillDelays = null;
	
	// последовательности кадров для солдата
	private static final int[][] soldierFrameSeqs =
	{
		{0},
		{0},
		{10},
		{12, 13, 14, 15},
		{16, 17, 18, 19},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0, 20, 20, 0},
		{11, 25, 26, 20, 0},
		{11},
		{8, 9, 10, 10, 11},
		{2, 2, 3, 3, 6, 6},
		{4, 5},
		{1, 2},
		{2},
		{2, 1, 20, 20, 1, 2},
		{1, 21, 22, 23, 24, 22, 20},
		{5},
		{25, 26, 5},
		{4, 1},
		{5, 4, 5},
		{7, 7},
		{4, 21, 22, 23, 24, 20, 4},
		{11},
		{11, 11, 11, 25, 25, 25, 25, 25, 25, 25, 11},
		{21, 21, 21},
		{27, 27, 27}
	};
	
	// последовательности кадров для киборга
	private static final int[][] cyborgFrameSeqs =
	{
		{2},
		{7, 8, 9},
		{7, 8, 9},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{4, 4},
		{1, 0, 1},
		{0},
		{0},
		{5, 5, 5, 3},
		{0},
		{3},
		{23, 24, 25, 26, 27, 28, 21, 22},
		{2, 1, 1, 2},
		{4, 13, 14, 15, 16, 17, 18, 19, 20, 4},
		{4, 13},
		{14, 15, 16, 17, 18, 19, 20, 4},
		{6, 6},
		{4, 7, 8, 9},
		{9, 8, 7, 4},
		{5, 5, 5, 5, 5, 5, 5, 5},
		{20, 10},
		{11, 12},
		{10, 20},
		{5}
	};
	
	// последовательности кадров для якудзы
	private static final int[][] yakuzaFrameSeqs =
	{
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{9, 10, 11, 12, 13, 14, 15, 16},
		{0},
		{1, 2, 5, 6},
		{6},
		{2, 3, 3, 3, 5, 6},
		{28, 28, 28},
		{5, 6, 7, 8, 2, 5, 6},
		{17, 17, 18, 18, 19, -19},
		{2, 1, 0, 28, 28, 0, 1, 2, 6},
		{2, 8, 26, 27, 26, 2, 6},
		{22, -22, 22, 23, 24, 25},
		{19, -19, 20, 21}
	};
	
	// последовательности кадров для летящего шара
	private static final int[][] ballFrameSeqs =
	{
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{4, 5, 6, 7, 8},
		{0},
		{0, 1, 2, 3, -2, -1},
		{9, 10, 11},
		{12, 13, 14, 15, 14, 13},
		{11, 10, 9},
		{16, 17, 18, 19}
	};
	
	// последовательности кадров для неподвижной мины
	private static final int[][] stillFrameSeqs =
	{
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}
	};
	
	// палитра для перекраски солдат уровней 1 и 5
	private static final int[] colorPalette =
	{
		0, -4987154, -8474192, -26368, -6732800, -16510186, -65536, -6553564, -1, -13145752,
		-6553564, -11431280, -16510186, -16777216, -16777216, -16777216
	};
	
	// отражение спрайта по горизонтали
	private static final int TRANS_MIRROR = 8192;
	
	// типы врагов
	private static final int SOLDIER				= 1;
	/**
	 * These kind values choose the branch in think, animate, isExposed, both hit methods and
	 * getReach. animate has no mine branch, so a mine's animation changes only through thinkMine.
	 */
	private static final int BALL					= 3;
	private static final int CYBORG					= 4;
	private static final int STILL_MINE				= 5;
	private static final int YAKUZA					= 6;
	
	// тип врага
	public int kind;
	
	// добавка к первому аргументу вывода урона
	private int damageSpeedBonus;
	
	// минимальная координата
	private int minX;
	
	// максимальная координата
	private int maxX;
	
	public int hitCount;
	
	// поглощение урона при блоке
	public int guard;
	
	// сила атаки
	public int attackPower;
	
	// здоровье
	public int health;
	
	// команда
	public int team;
	
	// данные палитры
	private int[] palette;
	
	// состояния врага
	private static final int STANDING				= 0;
	private static final int MOVING					= 1;
	private static final int ENTER					= 2;
	private static final int ON_DAMAGE				= 3;
	private static final int DEAD					= 4;
	/**
	 * STANDING is idle or patrol, MOVING is engaged, ENTER covers a running attack, ON_DAMAGE
	 * follows a hit, and DEAD keeps update from reactivating the sprite. Only thinkYakuza has an
	 * ON_DAMAGE case, so for the other kinds only the animation handlers leave that state.
	 */
	public int state;
	
	// счётчик кадров
	private int frameCount;
	
	// таймер ожидания
	private int waitTimer;
	
	// вариант анимаций для пригнувшегося игрока
	private boolean lowStance;
	
	// разворот при патрулировании
	private boolean retreating;
	
	// игрок был в поле зрения
	private boolean engaged;
	
	// отключить ли патрулирование солдата
	private boolean patrolDisabled;
	
	// флаг готовности (у шара - появился на экране)
	private boolean primed;
	
	// флаг начала движения
	private boolean ready;
	
	// шаг движения
	private int moveStep;
	
	// активный поиск игрока
	private boolean searching;
	
	// x цели
	private int waypointX;
	
	// y цели
	private int waypointY;
	
	// таймер оглушения
	private int stunTimer;
	
	// нужна ли подсветка после удара?
	private boolean flashPending;
	
	// шаг по X
	private int stepSize;
	
	// шаг по Y
	private int stepSizeY;
	
	// удар достиг цели
	public boolean attackConnected;
	
	// флаг угрозы
	public boolean threatening;
	
	// позиция x
	private int posX;
	
	// позиция y
	private int posY;
	
	// направление взгляда
	private int facing;
	
	// расстояние до цели по x
	private int distX;
	
	// расстояние до цели по y
	private int distY;
	
	// координата x цели
	private static int targetX;
	
	// координата y цели
	private static int targetY;
	
	// направление взгляда цели
	private static int targetFacing;
	
	// ширина ячейки
	private static int cellW;
	
	// высота ячейки
	private static int cellH;
	
	// мир
	private Game world;
	
	// спрайт
	public Sprite sprite;
    
	// конструктор солдата
	public static final Enemy createSoldier(Game world, int x, int y, int minX, int maxX, int flags, int level, int team) throws Exception
	{
		// The base constructor receives health 1 and the team, and the level formula below then
		// replaces that health. Both hit methods and fall damage drain sprite.health, not this
		// health field.
		Enemy enemy = new Enemy(world, x, y, "soldier.lmb", soldierFrameSeqs, soldierSteps,
						soldierDelays, SOLDIER, flags, 1, team);
		// Ordering the bounds lets the patrol tests in thinkSoldier treat minX as the left edge,
		// whatever order the caller used.
		enemy.minX = Math.min(minX, maxX);
		enemy.maxX = Math.max(minX, maxX);
		// At level 2 these give guard 7, sprite.health 12 and health 2 / 2 + 12 = 13.
		enemy.guard = 2 * level + 3;
		enemy.sprite.health = 3 * level + 6;
		enemy.health = level / 2 + 12;
		// The palette field refers to the static colorPalette, so every level 1 and level 5
		// soldier shares one array. Other levels keep null, and applyPalette then does nothing for
		// them.
		enemy.palette = (level != 1 && level != 5) ? null : colorPalette;
		enemy.attackPower = 3;
		
		return enemy;
	}
	
	// конструктор киборга
	public static final Enemy createCyborg(Game world, int x, int y, int flags, int level) throws Exception
	{
		Enemy enemy = new Enemy(world, x, y, "cyborg.lmb", cyborgFrameSeqs, cyborgSteps,
						cyborgDelays, CYBORG, flags, 0, 0);
		// Guard and sprite.health grow by 10 per level: level 1 gives guard 20 and sprite.health
		// 60.
		enemy.guard = 10 * level + 10;
		enemy.sprite.health = 10 * level + 50;
		enemy.attackPower = 10;
		// The constructor has already set cellW, so with cellW 16 the run step is 32 / 5 = 6
		// pixels per tick. Animation 19 later brakes this step by one pixel per tick.
		enemy.stepSize = cellW * 2 / 5;
		
		return enemy;
	}
	
	// конструктор якудзы
	public static final Enemy createYakuza(Game world, int x, int y, int flags, int level) throws Exception
	{
		Enemy enemy = new Enemy(world, x, y, "yakuza.lmb", yakuzaFrameSeqs, yakuzaSteps,
						yakuzaDelays, YAKUZA, flags, 0, 0);
		enemy.guard = level + 5;
		enemy.sprite.health = 3 * level + 10;
		// Gravity stays off. The yakuza's reappearance code places it directly by coordinates.
		enemy.sprite.gravity = false;
		// A fixed dash step that animation 17 adds each tick in the facing direction. With cellW
		// 16 it is 5 pixels.
		enemy.moveStep = world.cellWidth / 3;
		enemy.attackPower = 5;
		
		return enemy;
	}
	
	// конструктор летящего шара
	public static final Enemy createFlyingBall(Game world, int x, int y, int flags, int level) throws Exception
	{
		Enemy enemy = new Enemy(world, x, y, "flyingBall.lmb", ballFrameSeqs, ballSteps,
						ballDelays, BALL, flags, 0, 0);
		enemy.guard = 2 * level + 10;
		// Level 1 gives sprite.health 3 and attackPower 6.
		enemy.sprite.health = 2 * level + 1;
		enemy.sprite.gravity = false;
		enemy.attackPower = 3 * level + 3;
		// With 16-pixel cells, both the patrol step and the climb step are 2 pixels per tick.
		enemy.stepSize = cellW / 6;
		enemy.stepSizeY = cellH / 6;
		// Overrides the constructor's true, so thinkBall stays idle until the ball is first on
		// screen.
		enemy.primed = false;
		
		return enemy;
	}
	
	// конструктор неподвижной мины
	public static final Enemy createStillMine(Game world, int x, int y) throws Exception
	{
		Enemy enemy = new Enemy(world, x, y, "stillMine.lmb", stillFrameSeqs, stillSteps,
						stillDelays, STILL_MINE, 0, 0, 0);
		// One point of health, and flags 0. The two-argument hit never damages a mine; it only
		// arms the explosion handled in thinkMine's ENTER case.
		enemy.sprite.health = 1;
		return enemy;
	}
	
	// базовый конструктор
	private Enemy(Game world, int x, int y, String res, int[][] frames, int[] steps, 
				int[] delays, int kind, int flags, int health, int team) throws Exception
	{
		this.world = world;
		this.kind = kind;
		state = STANDING;
		// The boolean argument is false only for the ball. Passing this hands the sprite a link
		// back to its Enemy.
		sprite = this.world.map.createSprite(x, y, res, frames, steps,
			delays, 0xffffffff, flags, this.kind != BALL, this);
		frameCount = 0;
		waitTimer = 0;
		// True is the default for every kind; the ball factory resets it afterwards.
		primed = true;
		lowStance = false;
		attackConnected = false;
		ready = true;
		// cellW and cellH are static, so every construction overwrites them with this world's cell
		// size. Every enemy reads the values from the most recent construction.
		cellW = this.world.cellWidth;
		cellH = this.world.cellHeight;
		this.health = health;
		this.team = team;
	}
	
	// обновление врага за кадр
	public final void update()
	{
		if (sprite.active)
		{
			// posX, posY and facing are snapshots taken before think and animate. Changes those
			// methods make to sprite.x, sprite.y or sprite.flip stay hidden from these snapshots
			// until the next tick, so two turnAround calls in one tick both set the same flip.
			posX = sprite.x;
			posY = sprite.y;
			facing = sprite.flip;
			// Distances are measured against whatever target the last setTarget call stored,
			// shared by every enemy.
			distX = Math.abs(targetX - posX);
			distY = Math.abs(targetY - posY);
			frameCount++;
			
			// think runs before animate, so an animation that think starts is handled by animate
			// in the same tick.
			think();
			animate();
		}
		else if (state != DEAD && sprite.inView)
		{
			// включить спрайт, попавший в поле зрения
			sprite.active = true;
		}
	}
    
	// поведение в соответствии с типом врага
	private void think()
	{
        switch (kind)
		{
		case SOLDIER:
			thinkSoldier();
			break;
        
        case BALL:
			thinkBall();
			break;
        
        case CYBORG:
			thinkCyborg();
			break;
        
        case STILL_MINE:
			thinkMine();
			break;
        
        case YAKUZA:
			thinkYakuza();
			break;
		}
	}
	
	// обработка анимаций в соответствии с типом врага
	private void animate()
	{
        // The mine has no case here.
        switch (kind)
		{
		case SOLDIER:
			animateSoldier();
			break;
        
        case BALL:
			animateBall();
			break;
        
        case CYBORG:
			animateCyborg();
			break;
        
        case YAKUZA:
			animateYakuza();
			break;
		}
	}
	
	// запуск анимации
	private void play(int sequence)
	{
		// play always passes false as the last setAnimation flag. The spots that need true call
		// setAnimation directly.
		sprite.setAnimation(sequence, true, false);
	}
	
	// разворот
	private void turnAround()
	{
		// Throughout this class, flip 0 means facing left (toward smaller x) and TRANS_MIRROR
		// means facing right. The new flip is computed from the cached facing, not from the
		// sprite's current flip.
		sprite.flip = facing == 0 ? TRANS_MIRROR : 0;
	}
	
	// смотрит ли на цель
	private boolean facesTarget()
	{
		// Equal x counts as facing. Example: an enemy at x 60 facing 0 with the target at x 40
		// returns true; the same enemy with TRANS_MIRROR returns false.
		if (targetX == posX)
		{
			return true;
		}
		
        if (facing == 0)
		{
			if (targetX < posX)
			{
				return true;
			}
		}
		else if (targetX > posX)
		{
			return true;
		}
            
		return false;
	}
	
	// стена между врагом и целью на уровне головы
	private boolean wallAtHead()
	{
		// The head probe sits a full sprite height above posY and the feet probe sits one pixel
		// above it, both on the line from the enemy's x to the target's x.
		return world.isWallBetween(posX, targetX, posY - sprite.height);
	}
	
	// стена между врагом и целью на уровне ног
	private boolean wallAtFeet()
	{
		return world.isWallBetween(posX, targetX, posY - 1);
	}
	
	// стена между врагом и целью на любом уровне
	private boolean wallBetween()
	{
		// True when either probe finds a wall. It is used for crouching players, who must be
		// visible at both heights.
		if (!wallAtFeet() && !wallAtHead())
		{
			return false;
		}
		
		return true;
	}
	
	// установка цели
	public static void setTarget(int x, int y, int flip)
	{
		// Static, so one call retargets every enemy. targetFacing also sets the ball's knockback
		// direction and the yakuza's orientation when it lands above the target.
		targetX = x;
		targetY = y;
		targetFacing = flip;
	}
	
	// логика для солдата
	private void thinkSoldier()
	{
        switch (state)
		{
		case STANDING:
			// Patrol runs only when the bounds span more than one cell and patrolDisabled is
			// false. Otherwise the soldier stands still and plays the turn animation 10 every 75
			// to 125 ticks. The first decrement from 0 triggers that turn at once.
			if (patrolDisabled || maxX - minX <= cellW)
			{
				if (--waitTimer <= 0)
				{
					play(10);
					waitTimer = Engine.random(75, 125);
				}
			}
			else
			{
				// A waitTimer of 0 means walking; any other value is a pause. Passing minX while
				// facing left, or maxX while facing right, stops the walk with animation 0 and
				// starts a pause of 10 to 25 ticks.
				if (waitTimer == 0)
				{
					if (ready && sprite.animation != 3 && sprite.animation != 4)
					{
						play(3);
					}
					
					boolean turn = false;
					
					if (posX < minX && facing == 0)
					{
						turn = true;
					}
					else if (posX > maxX && facing == TRANS_MIRROR)
					{
						turn = true;
					}
					
					if (turn)
					{
						play(0);
						waitTimer = Engine.random(10, 25);
						retreating = true;
						ready = false;
					}
				}
				else if (--waitTimer == 0)
				{
					// The pause has two halves. The first half ends by playing turn 10, which
					// flips at its frame 2, and starts a second pause of 10 to 25 ticks. The
					// second half sets ready, so the walk animation restarts.
					if (retreating)
					{
						play(10);
						waitTimer = Engine.random(10, 25);
						retreating = false;
					}
					else
					{
						ready = true;
					}
				}
			}
			
			// Spotting needs the target within two cell heights vertically and the soldier on
			// screen. The soldier must then either face the target with a clear line (head level
			// for a standing player, both levels for a crouching one) or hear it. A soldier facing
			// away turns to the target at once.
			if(distY < cellH * 2 && world.map.isOnScreen(posX, posY) && ((facesTarget() && ((!world.player.crouching && !wallAtHead()) || (world.player.crouching && !wallBetween()))) || hearsPlayer()))
			{
				play(16);
				// When the soldier already faces the target, primed lets its first attack skip
				// the 15-tick wait in MOVING.
				if (facesTarget())
				{
					primed = true;
				}
				else
				{
					sprite.flip = targetX < posX ? 0 : TRANS_MIRROR;
				}
				
				state = MOVING;
				frameCount = 0;
			}
			break;
				
		case MOVING:
			// In MOVING, sight is rechecked each tick with only the head-level wall test, or by
			// hearing.
			if ((distY < cellH * 2 && world.map.isOnScreen(posX, posY) && !wallAtHead()) || hearsPlayer())
			{
				engaged = true;
				if (facesTarget())
				{
					// The stance follows the player. A crouch turns idle 17 into 15, which ends in
					// low idle 20. Standing up from 20 plays 22, whose end puts the soldier back
					// in STANDING, where it must spot the target again.
					if (!lowStance && world.player.crouching && sprite.animation == 17)
					{
						play(15);
						lowStance = true;
					}
					else if (lowStance && !world.player.crouching && sprite.animation == 20)
					{
						play(22);
						lowStance = false;
					}
					
					// In the low stance with a wall at feet level, the soldier attacks only a
					// standing player, and then only when the random roll is 0.
					if (((frameCount > 15 || primed) && world.player.sprite.health > 0 && facesTarget())
							&& (sprite.animation == 17 || (sprite.animation == 20
							&& (!wallAtFeet() || (wallAtFeet() && !world.player.crouching && Engine.random(0, 3) == 0)))))
					{
						// Beyond one cell the soldier lunges (14, or 24 when low); within one cell
						// it strikes (19, or 25 when low). thinkSoldier has no ENTER case, so the
						// attack animation itself leads back to 17 or 20, and the end of those
						// restores MOVING.
						if (distX > cellW)
						{
							play(lowStance ? 24 : 14);
							state = ENTER;
							frameCount = 0;
							primed = false;
						}
						else
						{
							play(lowStance ? 25 : 19);
							state = ENTER;
							frameCount = 0;
							primed = false;
						}
					}
				}
				else if (sprite.animation != 23 && sprite.animation != 18)
				{
					// Facing away plays turn 18, which faces the target at frame 4, or low turn
					// 23, which flips at its end. The animation check stops the turn from
					// restarting every tick.
					play(lowStance ? 23 : 18);
				}
			}
			else if (engaged)
			{
				// The first tick without sight only clears engaged and restarts the count, so the
				// give-up timer starts from zero.
				engaged = false;
				frameCount = 0;
			}
			else
			{
				// update also increments frameCount, so this branch counts by two per tick and
				// passes 80 after about 40 ticks without sight. The soldier then plays 0, or
				// stand-up 22, and returns to STANDING once that finishes.
				if(++frameCount > 80 || !world.map.isOnScreen(posX, posY))
				{
					if (sprite.animation != 22 && sprite.animation != 0)
					{
						play(lowStance ? 22 : 0);
						lowStance = false;
					}
					else if (sprite.isAnimationDone())
					{
						state = STANDING;
					}
				}
			}
			break;
        }
    }
	
	// анимации солдата
	private void animateSoldier()
	{
        // patrolDisabled is never cleared, so one block stops patrolling for the rest of this
        // enemy's life.
        if (sprite.blocked)
		{
			patrolDisabled = true;
		}
		
		// Both flags are cleared each tick and raised only on specific frames below, so anything
		// reading them sees true on those frames alone.
		threatening = false;
		attackConnected = false;
		boolean finished = sprite.isAnimationDone();
		
		switch (sprite.animation)
		{
		case 3:
			// Walk animations 3 and 4 chain into each other, and both move the sprite every tick.
			sprite.walk();
			if (finished)
			{
				play(4);
			}
			break;
			
		case 4:
			sprite.walk();
			if (finished)
			{
				play(3);
			}
			break;
			
		case 10:
			if (sprite.frame == 2)
			{
				turnAround();
			}
			
			if (finished)
			{
				play(0);
			}
			break;

		case 11:
			return;
		
		case 12:
			if (finished)
			{
				// урон от падения
				if (sprite.fallHeight > cellH * 2)
				{
					int damage = ((sprite.fallHeight / cellH) - 2) * 5;
					sprite.health -= damage;
					world.showDamage(damageSpeedBonus + 1, damage, sprite.x, sprite.y - sprite.height, 0xFF0000);
					world.spawnParticles((byte) 0, sprite.x, sprite.y - sprite.height / 2
							+ Engine.random(-2, 2), sprite.flip, 1, 0);
				}
				
				// A fatal fall plays death 26 or 27 and turns collision off. The break skips the
				// get-up check.
				if (sprite.health <= 0)
				{
					play(Engine.random(0, 1) == 0 ? 26 : 27);
					sprite.collidable = false;
					state = DEAD;
					break;
				}
				
				// A survivor gets up with 21 only after more than 10 ticks since frameCount was
				// last reset, and ends in low stance 20.
				if (frameCount > 10)
				{
					play(21);
					sprite.gravity = true;
					lowStance = true;
				}
			}
			break;
			
		case 13:
			// The push goes against the facing: a soldier facing 0 (left) moves right by pushStep.
			// The move is made only when both probes, two cells and half a cell above posY, are
			// free and the new x is on screen.
			int pushedX = posX + (facing == 0 ? sprite.pushStep : -sprite.pushStep);
			
			if (!world.map.isSolid(pushedX, posY - cellH * 2) &&
				!world.map.isSolid(pushedX, posY - cellH / 2) &&
					world.map.isOnScreen(pushedX, posY))
			{
				sprite.x = pushedX;
			}
			
			// Gravity is off for the whole knockback and is restored only when animation 2 takes
			// over.
			sprite.gravity = false;
			
			if (finished)
			{
				play(2);
				sprite.gravity = true;
			}
			break;
			
		case 14:
		case 24:
			// The hit lands on frame 4 of the lunge and frame 1 of the low-stance lunge.
			if (sprite.animation == 14)
			{
				if (sprite.frame == 4)
				{
					attackConnected = true;
				}
			}
			else if (sprite.frame == 1)
			{
				attackConnected = true;
			}
			
			if (finished)
			{
				play(lowStance ? 20 : 17);
			}
			break;
			
		case 15:
			if (finished)
			{
				play(20);
				lowStance = true;
			}
			break;
			
		case 16:
		case 17:
		case 20:
			if (finished)
			{
				if (sprite.animation == 16)
				{
					play(17);
				}
				// This end turns collision back on and is the common way back to MOVING after
				// spotting, attacks and low turns.
				sprite.collidable = true;
				state = MOVING;
			}
			break;
			
		case 18:
			if (sprite.frame == 4)
			{
				// At frame 4 the flip is computed from positions instead of toggled, so the
				// soldier still ends up facing a target that switched sides during the turn.
				sprite.flip = posX < targetX ? TRANS_MIRROR : 0;
			}
			else if (finished)
			{
				play(lowStance ? 20 : 17);
			}
			break;
			
		case 19:
		case 25:
			// The strike threatens only from frame 3 on.
			if (sprite.frame > 2)
			{
				threatening = true;
			}
			
			if (finished)
			{
				play(lowStance ? 20 : 17);
			}
			break;
		
		case 21:
		case 28:
		case 29:
			// Get-up 21 and block animations 28 and 29 (chosen in the three-argument hit) all end
			// in low stance 20 and MOVING.
			if (finished)
			{
				play(20);
				state = MOVING;
				lowStance = true;
			}
			break;
			
		case 22:
			if (finished)
			{
				state = STANDING;
				lowStance = false;
			}
			break;
			
		case 23:
			if (finished)
			{
				play(lowStance ? 20 : 17);
				turnAround();
			}
			break;
			
		case 26:
		case 27:
			if (finished)
			{
				// State is already DEAD, so once the sprite is inactive, update never switches it
				// back on.
				sprite.active = false;
				sprite.gravity = true;
			}
			break;
			
		default:
			sprite.walk();
		}
	}
	
	// логика для киборга
	private void thinkCyborg()
	{
        switch (state)
		{
        case STANDING:
			// A positive waitTimer holds idle 0. At 0 the cyborg plays turn 10, which flips at
			// frame 2 and, on finishing, sets 40 to 50 ticks of idle.
			if (waitTimer > 0)
			{
				waitTimer--;
				
				if (sprite.animation != 0)
				{
					play(0);
				}
			}
			else if (sprite.animation != 10)
			{
				play(10);
			}
			
			if(distY < cellH * 2 && sprite.isOnScreen()
				&& facesTarget() && ((!world.player.crouching && !wallAtHead())
				|| (world.player.crouching && !wallBetween()))
				|| hearsPlayer())
			{
				// Detection enters stance 15 with ready false and a 5-tick hold. The first MOVING
				// tick in range replaces that hold with 20.
				play(15);
				primed = true;
				waitTimer = 5;
				ready = false;
				state = MOVING;
			}
			break;

        case MOVING:
			switch (sprite.animation)
			{
				case 22:
					// Animation 22 gives way to 23 when image 9 is showing, the space half a cell
					// up is free and there is ground half a cell down.
					if (sprite.sequence[sprite.frame] == 9
						&& !world.map.isSolid(posX, posY - cellH / 2)
						&& world.map.isSolid(posX, posY + cellH / 2))
					{
						play(23);
					}
					break;

				case 26:
					// Crouched run 26 lasts until there is room two cells up; then 27 takes over.
					if (!world.map.isSolid(posX, posY - cellH * 2))
					{
						play(27);
					}
					break;
			}
			
			if (distY < cellH * 2)
			{
				// engaged marks the first tick in range, so the 20-tick hold is set only once per
				// approach.
				if (!engaged)
				{
					waitTimer = 20;
					engaged = true;
				}
				
				if (!ready)
				{
					switch (sprite.animation)
					{
					// Stance 15 turns to face the target with 17, waits out waitTimer, then
					// strikes with 18 when closer than one and a half cells, or else plans a move.
					case 15:
						if (!facesTarget())
						{
							play(17);
						}
						else if (waitTimer > 0)
						{
							waitTimer--;
						}
						else if (distX < cellW * 3 / 2)
						{
							play(18);
						}
						else
						{
							// The probes sit three quarters of a cell ahead, at two cells up, half
							// a cell up and half a cell down. Head and above clear gives run 16.
							// Above and below blocked with the head clear gives crouched run 25.
							// Any other open combination gives 22. All three blocked leaves the
							// cyborg waiting in 15.
							int moveX = posX + cellW * (facing == 0 ? -1 : 1) * 3 / 4;
							boolean blockAbove = world.map.isSolid(moveX, posY - cellH * 2);
							boolean blockHead = world.map.isSolid(moveX, posY - cellH / 2);
							boolean blockBelow = world.map.isSolid(moveX, posY + cellH / 2);
							
							if (!(blockHead && blockAbove && blockBelow))
							{
								if (!blockHead && !blockAbove)
								{
									sprite.setAnimation(16, true, true);
								}
								else if (blockAbove && blockBelow)
								{
									if (!blockHead)
									{
										play(25);
									}
								}
								else
								{
									play(22);
								}
								
								// moveStep takes its sign from the cached facing, so 16, 22, 23,
								// 25 and 27 all move toward where the cyborg was facing this tick.
								moveStep = facing == 0 ? -stepSize : stepSize;
								ready = true;
							}
						}
						break;
						
					case 16:
						// A run that starts while ready is false is turned into brake 19 straight
						// away.
						play(19);
						break;
					}
				}
				else
				{
					// While moving, the probes are redone every tick.
					int moveX = posX + cellW * (facing == 0 ? -1 : 1) * 3 / 4;
					boolean blockAbove = world.map.isSolid(moveX, posY - cellH * 2);
					boolean blockHead = world.map.isSolid(moveX, posY - cellH / 2);
					boolean blockBelow = world.map.isSolid(moveX, posY + cellH / 2);
					
					switch(sprite.animation)
					{
					case 16:
						// During run 16, a wall at head and above level brakes. With the head
						// clear and a floor ahead, a low ceiling switches to crouched run 25, and
						// being within two cells or facing away brakes. Other cases, such as a
						// missing floor ahead, play 22.
						if (blockHead && blockAbove)
						{
							play(19);
						}
						else if (!blockHead && blockBelow)
						{
							if (blockAbove)
							{
								play(25);
							}
							else if (distX < cellW * 2 || !facesTarget())
							{
								play(19);
							}
						}
						else
						{
							play(22);
						}
						break;

					case 19:
					case 20:
					case 23:
						// Setting moveStep to 0 stops 23 from moving into the wall. For brake 19
						// it ends the braking on the next animate tick.
						if (blockAbove || blockHead)
						{
							moveStep = 0;
						}
						break;
						
					case 22:
						if (blockAbove && blockHead)
						{
							play(23);
							moveStep = 0;
						}
						break;
					}
				}
			}
			else
			{
				if (engaged)
				{
					// The first tick out of range sets a 50-tick hold. Stance 15 counts that down
					// and then returns to STANDING with 20 to 30 ticks of idle. A run in progress
					// brakes instead.
					waitTimer = 50;
					engaged = false;
				}
				
				switch (sprite.animation)
				{
					case 15:
						if (--waitTimer <= 0)
						{
							state = STANDING;
							waitTimer = Engine.random(20, 30);
						}
						break;

					case 16:
						play(19);
						break;
				}
			}
			break;
			
        case ENTER:
			break;
			
        case DEAD:
			// Trace for the death tint. On the first tick waitTimer goes from 0 to 1 and the
			// palette is captured. The next eight ticks (new values 2 to 9) tint it. At 10 the
			// explosion 24 starts. A hit that sets waitTimer to 9 reaches 10 on the first tick, so
			// it explodes without capture or tint.
			if (sprite.animation == 28)
			{
				// постепенно краснеющая палитра перед взрывом
				if (waitTimer++ == 0)
				{
					// Keeping the captured array in palette lets applyPalette write the tinted
					// entries back to the image.
					palette = sprite.image.getPalette();
				}
				else if (waitTimer == 10)
				{
					play(24);
				}
				else
				{
					int red = 0;
					
					// Index 0 is left unchanged. Every other entry gains 20 in bits 16 to 23,
					// capped at 0xFF, while its other bits are kept.
					for (int i = 1; i < palette.length; i++)
					{
						int pixel = palette[i];
						red = (pixel >> 16) & 0xFF;
						palette[i] = (pixel & 0xFF00FFFF
							| (Math.min(red + 20, 0xFF) << 16));
					}
				}
			}
			break;
		}
	}
	
	// анимации киборга
	private void animateCyborg()
	{
        threatening = false;
		// Gravity is switched on every tick. Only the handler for 22 switches it off again, so
		// gravity is off just while 22 runs.
		sprite.gravity = true;
		
		// The hit code sets stunTimer to 1. For that one tick the frame steps back by one, never
		// below 0, and no other animation handling runs.
		if (stunTimer > 0)
		{
			stunTimer--;
			if (sprite.frame > 0)
			{
				sprite.frame--;
			}
			return;
		}
		
		boolean finished = sprite.isAnimationDone();
		
		switch (sprite.animation)
		{
		case 9:
			if (finished)
			{
				play(15);
				waitTimer = 0;
				state = MOVING;
			}
			break;
			
		case 10:
			if (sprite.frame == 2)
			{
				turnAround();
			}
			
			if (finished)
			{
				waitTimer = Engine.random(40, 50);
			}
			break;
			
		case 12:
			// Animation 12 leads straight to explosion 24 and DEAD.
			play(24);
			state = DEAD;
			break;
			
		case 13:
			// After a hit animation ends, the cyborg re-enters stance 15 with a 5 to 10 tick hold.
			if (finished)
			{
				play(15);
				waitTimer = Engine.random(5, 10);
				state = MOVING;
			}
			break;
			
		case 16:
			// The run moves through moveTo only while engaged. Once the target leaves range it
			// ends in 20 and clears ready.
			if (engaged)
			{
				sprite.moveTo(posX + moveStep);
			}
			else
			{
				play(20);
				ready = false;
			}
			break;
			
		case 17:
			if (sprite.frame == 2)
			{
				turnAround();
			}
			
			if (finished)
			{
				play(15);
				waitTimer = 0;
			}
			break;
			
		case 18:
		case 20:
			// This compares the image index from getFrame, not the sequence position: these
			// animations threaten while images 17 to 19 are showing.
			int frame = sprite.getFrame();
			
			if (frame >= 17 && frame <= 19)
			{
				threatening = true;
			}
			
			if (finished)
			{
				play(15);
				waitTimer = Engine.random(10, 15);
				ready = false;
			}
			break;
			
		case 19:
			// moveStep moves one step toward 0 per tick. From 6, the cyborg slides 5, 4, 3, 2 and
			// 1 pixels (15 in all) and stops on the sixth tick.
			moveStep += moveStep < 0 ? 1 : (moveStep > 0 ? -1 : 0);
			sprite.moveTo(posX + moveStep);
			
			if (moveStep == 0)
			{
				// Once stopped, a target within two cells gets attack 20 or, if behind, turn 21; a
				// farther target leaves the cyborg in stance 15.
				if (distX < cellW * 2)
				{
					if (facesTarget())
					{
						play(20);
						ready = false;
					}
					else
					{
						turnAround();
						play(21);
					}
				}
				else
				{
					play(15);
					ready = false;
				}
			}
			break;
			
		case 21:
		case 23:
		case 27:
			// Only 23 and 27 keep sliding; turn 21 stays in place.
			if (sprite.animation == 23 || sprite.animation == 27)
			{
				sprite.moveTo(posX + moveStep);
			}
			
			if (finished)
			{
				// At the end, a target within one cell gets attack 20; otherwise the run 16
				// restarts with a step taken from the cached facing.
				if(distX < cellW)
				{
					play(20);
					ready = false;
				}
				else
				{
					sprite.setAnimation(16, true, true);
					moveStep = facing == 0 ? -stepSize : stepSize;
				}
			}
			break;
			
		case 22:
			// 22 moves x directly, bypassing moveTo, while gravity is off.
			sprite.x += moveStep;
			sprite.gravity = false;
			break;
			
		case 24:
			if (finished)
			{
				sprite.visible = false;
				sprite.active = false;
				sprite.gravity = false;
			}
			// Particles spawn on every tick of the explosion, including its last.
			world.spawnParticles((byte) 4,
					posX + Engine.random(-10, 10), posY
					+ Engine.random(-10, 10) - sprite.height / 2,
					facing, 4, 5);
			break;
			
		case 25:
			sprite.moveTo(posX + moveStep);
			
			if (finished)
			{
				sprite.setAnimation(26, true, true);
			}
			break;
			
		case 26:
			sprite.moveTo(posX + moveStep);
			break;
		}
	}
	
	// логика для якудзы
	private void thinkYakuza()
	{
        switch (state)
		{
        case STANDING:
			// Sight needs the yakuza on screen, the target within two cell heights and in front of
			// it, with head level clear. Hearing a target behind plays turn 18 but stays in
			// STANDING, so the next tick checks again.
			if (sprite.isOnScreen() && distY < cellH * 2 && facesTarget() && !wallAtHead())
			{
				play(15);
				state = MOVING;
			}
			else if(hearsPlayer())
			{
				if (facesTarget())
				{
					play(15);
					state = MOVING;
				}
				else
				{
					play(18);
				}
			}
			else if (--waitTimer < 0)
			{
				play(18);
				waitTimer = Engine.random(30, 50);
			}
			break;
			
        case MOVING:
			// From stance 16, once the wait runs out and the target is within two cell heights.
			// Facing it: a wall, or a distance over four cells, gives vanish 20; two to four cells
			// gives dash 17; closer gives strike 19. Facing away: within two cells, 22 against a
			// grounded player or 17 otherwise; farther away, turn 21.
			if (sprite.animation == 16 && --waitTimer < 0)
			{
				if (distY < cellH * 2)
				{
					if (facesTarget())
					{
						if (wallAtFeet() || wallAtHead())
						{
							play(20);
						}
						else
						{
							if(distX > cellW * 2)
							{
								if (distX > cellW * 4)
								{
									play(20);
								}
								else
								{
									play(17);
								}
							}
							else
							{
								play(19);
							}
						}
					}
					else
					{
						if (distX < cellW * 2)
						{
							if (world.player.isOnGround())
							{
								play(22);
							}
							else
							{
								play(17);
							}
						}
						else
						{
							play(21);
						}
					}
				}
				else
				{
					// A target more than two cell heights away always triggers the vanish.
					play(20);
				}
			}
			else if (sprite.animation == 20 && --waitTimer < 0)
			{
				// Trace for the landing check. With the target at column 10, row 8, the base is
				// column 8, row 5. Above checks column 10, rows 5 to 7. Left checks columns 8 and
				// 9 and right checks columns 11 and 12, each at rows 6 and 7, with their row-8
				// cells required solid as floor.
				final int startX = world.map.grid.toColumn(targetX) - 2;
				final int startY = world.map.grid.toRow(targetY) - 3;
				// свободно ли место над целью
				boolean aboveFree = false;
				// свободно ли место слева от цели
				boolean leftFree = true;
				// свободно ли место справа от цели
				boolean rightFree = true;
				//проверка блока сверху
				if (playerBusy() && !world.map.isSolidCell(startX + 2, startY + 0)
					&& !world.map.isSolidCell(startX + 2, startY + 1)
					&& !world.map.isSolidCell(startX + 2, startY + 2))
				{
					aboveFree = true;
				}
				
				// The break leaves only the inner loop, but one solid cell is enough to mark the
				// side as blocked.
				for (int y = 1; y < 3; y++)
                {
					for (int x = 0; x < 2; x++)
					{
						if (world.map.isSolidCell(startX + x, startY + y))
						{
							leftFree = false;
							break;
						}
					}
				}
				
				// A side counts as free only with solid floor under both of its columns in the
				// target's row.
				if (leftFree &&
						(!world.map.isSolidCell(startX + 0, startY + 3)
						|| !world.map.isSolidCell(startX + 1, startY + 3)))
                {
					leftFree = false;
				}
				
				for (int y = 1; y < 3; y++)
				{
					for (int x = 3; x < 5; x++)
					{
						if (world.map.isSolidCell(startX + x, startY + y))
						{
							rightFree = false;
							break;
						}
					}
				}
				
				if (rightFree && (!world.map.isSolidCell(startX + 3, startY + 3)
									|| !world.map.isSolidCell(startX + 4, startY + 3)))
                {
					rightFree = false;
				}
				
				if (aboveFree || leftFree || rightFree)
				{
					// The enemy stays in MOVING and spot only picks where it lands: 0 above the
					// target, 1 on its left, 2 on its right. A pick whose spot is not free is
					// redirected to a free one.
					int spot = Engine.random(0, 2);
					
					switch(spot)
					{
						case 0:
							if (!aboveFree)
							{
								spot = leftFree ? 1 : 2;
							}
							break;
							
						case 1:
							if (!leftFree)
							{
								spot = rightFree ? 2 : 0;
							}
							break;
							
						case 2:
							if (!rightFree)
							{
								spot = leftFree ? 1 : 0;
							}
							break;
					}
					
					// The vanish animation hid the sprite, so it is shown again at the landing
					// spot.
					sprite.visible = true;
					
					switch(spot)
					{
					case 0:
						// Above: at the target's x, two cells higher, facing the opposite way to
						// the target. Drop 23 then lowers it in half-cell steps.
						sprite.x = targetX;
						sprite.y = targetY - cellH * 2;
						sprite.flip = targetFacing == 0 ? TRANS_MIRROR : 0;
						play(23);
						break;
					case 1:
						// The sides are one and a half cells from the target (24 pixels with cellW
						// 16). Each side faces toward the target and plays 24, which leads into
						// strike 19.
						sprite.x = targetX - cellW * 3 / 2;
						sprite.y = targetY;
						sprite.flip = TRANS_MIRROR;
						play(24);
						break;
					case 2:
						sprite.x = targetX + cellW * 3 / 2;
						sprite.y = targetY;
						sprite.flip = 0;
						play(24);
						break;
					}
				}
				else
				{
					// No free spot: the yakuza stays hidden in 20 and retries after 10 to 20
					// ticks.
					waitTimer = Engine.random(10, 20);
				}
			}
			break;
			
        case ON_DAMAGE:
			if (sprite.isAnimationDone())
			{
				// The animation field is assigned directly rather than through play, and waitTimer
				// is zeroed, so the MOVING branch for animation 20 handles the next step.
				sprite.animation = 20;
				waitTimer = 0;
				state = MOVING;
			}
			break;
		}
	}
	
	// анимации якудзы
	private void animateYakuza()
	{
        boolean finished = sprite.isAnimationDone();
        
		threatening = false;
		
		switch (sprite.animation)
		{
        case 13:
			// Animation 13 hides the sprite only after a fatal hit. Otherwise ON_DAMAGE in
			// thinkYakuza ends it.
			if (finished && state == DEAD)
			{
				sprite.visible = false;
				sprite.active = false;
				sprite.gravity = false;
			}
			break;
			
        case 15:
			if (finished)
			{
				play(16);
				waitTimer =  Engine.random(10, 20);
			}
			break;
			
        case 17:
			// The dash adds moveStep in the facing direction each tick.
			sprite.x += facing == 0 ? -moveStep : moveStep;
			
			// The probes use the position cached at the start of the tick. A wall above or at the
			// head, or no floor half a cell down, cuts the dash short with vanish 20.
			final boolean blockAbove = world.map.isSolid(posX, posY - cellH * 2);
			final boolean blockHead = world.map.isSolid(posX, posY - cellH / 2);
			final boolean blockBelow = world.map.isSolid(posX, posY + cellH / 2);
			
			if(blockAbove || blockHead || !blockBelow)
			{
				play(20);
			}
			
			// At the end, within two cells and when Engine.random(0, 2) is above 0: strike 19 or
			// back attack 22 against a grounded player; against an airborne one, stance 16 if
			// facing it, else another dash. A roll of 0 vanishes. Farther away: stance 16 if
			// facing the target, else turn 21.
			if (finished)
			{
				if (distX < cellW * 2)
				{
					if (Engine.random(0, 2) > 0)
					{
						if (world.player.isOnGround())
						{
							if (facesTarget())
							{
								play(19);
							}
							else
							{
								play(22);
							}
						}
						else
						{
							if (facesTarget())
							{
								play(16);
								waitTimer = Engine.random(5, 15);
							}
							else
							{
								play(17);
							}
						}
					}
					else
					{
						play(20);
					}
				}
				else
				{
					if (facesTarget())
					{
						play(16);
						waitTimer = Engine.random(0, 10);
					}
					else
					{
						play(21);
					}
				}
			}
			break;
			
        case 18:
			if (sprite.frame == 1)
			{
				turnAround();
			}
			else if (finished)
			{
				play(0);
			}
			break;
			
        case 19:
			if (sprite.frame == 3)
			{
				threatening = true;
			}
			else if (finished)
			{
				// Read as (within one cell and facing away) or within half a cell. In either case
				// the yakuza dashes through instead of standing its ground.
				if (distX < cellW && !facesTarget()
					|| distX < cellW / 2)
				{
					play(17);
				}
				else
				{
					if (Engine.random(0, 2) > 0)
					{
						play(16);
					}
					else
					{
						play(20);
					}
				}
				waitTimer = Engine.random(10, 20);
			}
			break;
			
        case 20:
			// While the vanish plays, waitTimer is held at 1. After it ends, think decrements to 0
			// and then to -1, so the landing check runs on the second tick after the sprite is
			// hidden.
			if (!finished)
			{
				waitTimer = 1;
			}
			else
			{
				sprite.visible = false;
			}
			break;
			
        case 21:
			if (sprite.frame == 4)
			{
				turnAround();
			}
			else if (finished)
			{
				play(16);
				waitTimer = Engine.random(10, 20);
			}
			break;
			
        case 22:
			if (sprite.frame == 2)
			{
				threatening = true;
			}
			else if (finished)
			{
				play(17);
			}
			break;
			
        case 23:
			if (finished)
			{
				// Each tick that the drop animation reports done lowers the yakuza by half a cell.
				// It threatens throughout the fall, until a solid cell snaps y to the grid and
				// stance 16 takes over.
				sprite.y += cellH / 2;
				if (world.map.isSolid(posX, sprite.y))
				{
					sprite.y = world.map.grid.alignToCell(sprite.y);
					play(16);
					waitTimer = 0;
				}
				threatening = true;
			}
			break;
			
        case 24:
			if (finished)
			{
				play(19);
			}
			break;
		}
	}
	
	// занят ли игрок одной из перечисленных анимаций
	private boolean playerBusy()
	{
		// The numbers are the player's animation numbers, not this enemy's. An airborne player
		// never counts as busy.
		if (world.player.isOnGround())
		{
            switch(world.player.sprite.animation)
			{
			case 0:
			case 9:
			case 10:
			case 11:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 53:
				return true;
            
            default:
				return false;
			}
		}
		
		return false;
	}
	
	// логика для летящего шара
	private void thinkBall()
	{
        switch (state)
		{
		case STANDING:
			// Until first seen on screen the ball does nothing. primed marks that it has
			// appeared.
			if (!primed)
			{
				if (world.map.isOnScreen(posX, posY))
				{
					primed = true;
				}
				break;
			}
			
			// ready means cruising; false means a pause before turning around. Animation 15 is
			// only started when it is not already running, so it loops without restarts.
			if (ready)
			{
				if (sprite.animation != 15)
				{
					sprite.setAnimation(15, true, true);
				}
				
				int cellX = world.map.grid.toColumn(posX),
				cellY = world.map.grid.toRow(posY);
				// нужно подняться
				boolean mustRise = false;
				// нужно опуститься
				boolean mustSink = false;
				
				// Rising starts when the ball's own cell is solid or there is ground three
				// quarters or one and a half cells below. Trace: with ground only at two cells
				// down, the next check makes it sink until the 3/2 probe touches ground. At that
				// point the rise is cancelled, so it hovers there.
				if (world.map.isSolidCell(cellX, cellY)
					|| world.map.isSolid(posX, posY + cellH
					* 3 / 4) 
					|| world.map.isSolid(posX, posY + cellH
					* 3 / 2))
				{
					mustRise = true;
				}
				
				// Without parentheses this reads: solid cell above, or (a gap at either near probe
				// and ground at two cells). A true result cancels a rise, or else sets a sink when
				// there is ground at two cells.
				if (world.map.isSolidCell(cellX, cellY - 1)
					|| (!world.map.isSolid(posX, posY + cellH
					* 3 / 4) 
					|| !world.map.isSolid(posX, posY + cellH
					* 3 / 2))
					&& world.map.isSolid(posX, posY + cellH * 2))
				{
					if (mustRise)
					{
						mustRise = false;
					}
					else if(world.map.isSolid(posX, posY + cellH * 2))
					{
						mustSink = true;
					}
				}
				
				if(mustRise)
				{
					sprite.y -= stepSizeY;
				}
				else if(mustSink)
				{
					sprite.y += stepSizeY;
				}
				
				// Horizontal movement happens only on ticks without a vertical correction.
				if(!mustRise && !mustSink)
				{
					moveStep = facing == 0 ? -stepSize : stepSize;
					// A solid cell in the next column starts a pause of 10 to 15. Since the pause
					// ends when waitTimer drops below 0, it lasts 11 to 16 ticks, and then the
					// ball turns around.
					if (world.map.isSolidCell(cellX + (moveStep < 0 ? -1 : 1), cellY))
					{
						waitTimer = Engine.random(10, 15);
						ready = false;
					}
					else
					{
						sprite.x += moveStep;
					}
					
					// The chase starts only for a target below the ball, within three cell
					// heights, with the ball on screen and head level clear.
					if (targetY > posY)
					{
						if (distY < cellH * 3 && sprite.isOnScreen()
							&& !wallAtHead())
						{
							searching = false;
							state = MOVING;
						}
					}
				}
			}
			else if (--waitTimer < 0)
			{
				turnAround();
				ready = true;
			}
			break;
			
		case MOVING:
			if (sprite.animation != 15)
			{
				sprite.setAnimation(15, true, true);
			}
			
			if (!searching)
			{
				// Direct chase: the ball faces the target and closes in horizontally until within
				// one cell. A wall in the way drops it back to STANDING.
				if(distY < cellH * 2 && targetY > posY)
				{
					sprite.flip = targetX < posX ? 0 : TRANS_MIRROR;
					if (distX > cellW)
					{
						moveStep = facing == 0 ? -stepSize : stepSize;
						if (!world.map.isSolid(posX + moveStep, posY))
						{
							sprite.x += moveStep;
						}
						else
						{
							state = STANDING;
						}
					}
					else
					{
						// When the wait has run out it attacks with 16 and ENTER. thinkBall has no
						// ENTER case: animateBall plays 16, then 17 or 18, and the end of 18
						// returns to MOVING with a wait of 5 to 10.
						if (waitTimer <= 0)
						{
							play(16);
							state = ENTER;
						}
						else
						{							
							waitTimer--;
						}
					}
					break;
				}
				
				// поиск прохода к ряду над целью
				int cellX = world.map.grid.toColumn(posX),
				cellY = world.map.grid.toRow(posY);
				// The waypoint is the centre of the row two rows above the target's. Example:
				// target row 10 and cellH 16 give waypointY = 8 * 16 + 8 = 136.
				int row = world.map.grid.toRow(targetY) - 2;
				int solidRow = -1;
				waypointY = row * cellH + cellH / 2;

				// The upward scan includes the waypoint row; the downward scan stops before it.
				// The first solid cell found in the ball's column is the barrier row that needs a
				// gap.
				if (targetY < posY)
				{
					for (int y = cellY; y >= row; y--)
					{
						if (world.map.isSolidCell(cellX, y))
						{
							solidRow = y;
							break;
						}
					}
				}
				else
				{
					for (int y = cellY; y < row; y++)
					{
						if (world.map.isSolidCell(cellX, y))
						{
							solidRow = y;
							break;
						}
					}
				}
				
				if (solidRow != -1)
				{
					if (targetX < posX)
					{
						boolean found = false;
						
						// Looks along the solid row for a gap, first toward the target, then the
						// other way. A solid cell in the ball's own row ends a scan. A gap at
						// column 5 gives waypointX = 5 * cellW + cellW / 2.
						for (int x = cellX; x >= 0; x--)
						{							
							if (!world.map.isSolidCell(x, solidRow))
							{
								found = true;
								waypointX = x * cellW + cellW / 2;
								break;
							}
							else if (world.map.isSolidCell(x, cellY))
							{
								break;
							}
						}
						
						if (!found)
						{
							int width = world.map.grid.columns;
							
							for (int x = cellX; x < width; x++)
							{
								if (!world.map.isSolidCell(x, solidRow))
								{
									found = true;
									waypointX = x * cellW + cellW / 2;
									break;
								}
								else if (world.map.isSolidCell(x, cellY))
								{
									break;
								}
							}
						}
						
						if (!found)
						{
							state = STANDING;
						}
					}
					else
					{
						// For a target to the right, the scan looks right first, then left.
						boolean found = false;
						int width = world.map.grid.columns;
						
						for (int x = cellX; x < width; x++)
						{
							if (!world.map.isSolidCell(x, solidRow))
							{
								found = true;
								waypointX = x * cellW + cellW / 2;
								break;
							}
							else if (world.map.isSolidCell(x, cellY))
							{
								break;
							}
						}
						
						if (!found)
						{
							for (int x = cellX; x >= 0; x--)
							{
								if (!world.map.isSolidCell(x, solidRow))
								{
									found = true;
									waypointX = x * cellW + cellW / 2;
									break;
								}
								else if (world.map.isSolidCell(x, cellY))
								{
									break;
								}
							}
						}

						if (!found)
						{
							state = STANDING;
						}
					}
				}
				else
				{
					// With no barrier, the waypoint lies straight above or below the ball.
					waypointX = posX;
				}
				
				// Movement toward the waypoint starts on the next tick.
				searching = true;
				break;
			}

			// x is matched before y changes. Each step is clamped to the waypoint so it never
			// overshoots, and a solid cell one step ahead sends the ball back to STANDING.
			if(posX > waypointX)
			{
				if(world.map.isSolid(posX - stepSize, posY))
				{
					state = STANDING;
					break;
				}
				else
				{
					sprite.x -= stepSize;
					if (sprite.x < waypointX)
					{
						sprite.x = waypointX;
						break;
					}
				}
			}
			else
			{
				if(posX < waypointX)
				{
					if(world.map.isSolid(posX + stepSize, posY))
					{
						state = STANDING;
						break;
					}
					else
					{
						sprite.x += stepSize;
						if (sprite.x > waypointX)
						{
							sprite.x = waypointX;
							break;
						}
					}
				}
				else
				{
					if (posY > waypointY)
					{
						if(world.map.isSolid(posX, posY - stepSizeY))
						{
							state = STANDING;
							break;
						}
						else
						{
							sprite.y -= stepSizeY;
							if (sprite.y < waypointY)
							{
								sprite.y = waypointY;
								break;
							}
						}
					}
					else if (posY < waypointY)
					{
						if(world.map.isSolid(posX, posY + stepSizeY))
						{
							state = STANDING;
							break;
						}
						else
						{
							sprite.y += stepSizeY;
							if (sprite.y > waypointY)
							{
								sprite.y = waypointY;
								break;
							}
						}
					}
					else
					{
						// Reaching the waypoint ends the search, and the next tick re-checks
						// the chase.
						searching = false;
					}
				}
			}
			break;
		}
	}
	
	// анимации летящего шара
	private void animateBall()
	{
        boolean finished = sprite.isAnimationDone();
        threatening = false;
		
		switch(sprite.animation)
		{
        case 13:
			// The knockback moves by the moveStep the hit set from the target's facing, so the
			// ball is pushed the way the target faces, unless a solid cell is in the way.
			if(!world.map.isSolid(posX + moveStep, posY))
			{
				sprite.x += moveStep;
			}
			
			if (finished)
			{
				state = MOVING;
			}
			break;
			
        case 16:
			if (finished)
			{
				// Threat animation 17 is used only against a grounded, standing player. Otherwise
				// 18 runs without threatening.
				if(world.player.isOnGround() && !world.player.crouching)
				{
					play(17);
				}
				else
				{
					play(18);
				}
			}
			break;
            
        case 17:
			threatening = true;
			if (finished)
			{
				play(18);
			}
			break;
			
        case 18:
			if (finished)
			{
				waitTimer = Engine.random(5, 10);
				state = MOVING;
			}
			break;
			
        case 19:
			// The death animation keeps drifting in the knockback direction, ignoring walls, until
			// it ends.
			sprite.x += moveStep;
			if (finished)
			{
				sprite.active = false;
				sprite.gravity = false;
				sprite.visible = false;
			}
			break;
        }
	}
	
	// слышит ли враг игрока
	private boolean hearsPlayer()
	{
		// Trace: a target two cells away in the same row gives 3 + 1 = 4, and (12 - 4) * noise /
		// 12 > 10 needs noise of at least 17 (8 * 16 / 12 = 10 fails). Even in the same cell
		// (total 2), noise must be at least 14. A total of 12 or more is never heard.
		int distTotal = distX / cellW + 1 + (distY / cellH + 1);
		
		if (distTotal < 12)
		{
			if ((12 - distTotal) * world.player.noise / 12 > 10)
			{
				return true;
			}
		}
		
		return false;
	}
	
	// логика для мин
	private void thinkMine()
	{
        switch (state)
		{
		case STANDING:
			// primed here means the mine still needs its idle animation reset.
			if (primed)
			{
				// After returning from MOVING, primed makes the mine replay idle 0 once before it
				// checks again.
				play(0);
				primed = false;
			}
			else if (sprite.isOnScreen())
			{
				// The mine arms (animation 15) when on screen, within two cell heights and four
				// cells horizontally, with head level clear.
				if (distY < cellH * 2 && distX < cellW * 4)
				{
					if (!wallAtHead())
					{
						sprite.setAnimation(15, true, true);
						state = MOVING;
					}
				}
			}
			break;
			
        case MOVING:
			// The release distance is rolled each tick between 6 and 7 cells, so the exact point
			// where the mine disarms varies.
			if (distY > cellH * 2 || distX > cellW * Engine.random(6, 7))
			{
				primed = true;
				state = STANDING;
			}
			break;
			
        // hit sets primed and ENTER, and the mine explodes on its next think. DEAD keeps it
        // from being reactivated.
        case ENTER:
			// взрыв
			if (primed)
			{
				// Particles appear at a random spot up to 10 pixels from the mine's position, and
				// the sprite is switched off in the same tick.
				world.spawnParticles((byte) 4, posX + Engine.random(-10, 10),
						posY + Engine.random(-10, 10), facing, 4, 5);
				sprite.active = false;
				sprite.visible = false;
				sprite.gravity = false;
				state = DEAD;
			}
			break;
		}
	}
	
	// проверка текущей анимации врага
	public final boolean isExposed()
	{
		switch (kind)
		{
		// For the soldier, walk and idle animations 0, 3, 4 and 10 return true even off screen.
		// The combat animations in the next switch count only while on screen.
		case SOLDIER:
			switch (sprite.animation)
			{
			case 0:
			case 3:
			case 4:
			case 10:
				return true;
			}
			break;
		}
		
        switch (kind)
		{
		case SOLDIER:
			switch (sprite.animation)
			{			
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
				return world.map.isOnScreen(posX, posY);
            
            default:
				return false;
			}
			
		// The ball counts only in cruise 15, attack windup 16 and recovery 18.
		case BALL:
			switch (sprite.animation)
			{
				case 15:
				case 16:
				case 18:
					return true;
                
                default:
					return false;
			}
			
		case CYBORG:
			switch (sprite.animation)
			{
			case 0:
			case 10:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 25:
			case 26:
			case 27:
				return true;
            
            default:
				return false;
			}
			
		case STILL_MINE:
			return false;
			
		case YAKUZA:
			switch (sprite.animation)
			{
				case 0:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 21:
				case 22:
				case 24:
					return true;
                
                default:
					return false;
			}
		}
		
		return false;
	}
	
	// получение удара
	public final boolean hit(int direction, int damage)
	{
		// Ignores guard. Ball, soldier and yakuza take the full damage, while the cyborg and the
		// mine take none: the cyborg only wakes from STANDING, and the mine arms.
		boolean damaged = true;
		
        switch (kind)
		{
		case BALL:
			// Knockback follows the target's facing, not the direction argument.
			moveStep = targetFacing == 0 ? -stepSize : stepSize;
			break;
			
        case CYBORG:
			if (state == STANDING)
			{
				play(15);
				waitTimer = 0;
				state = MOVING;
			}
			damaged = false;
			break;
			
        case STILL_MINE:
			primed = true;
			state = ENTER;
			damaged = false;
			break;
		}
        
		if (damaged)
		{
            world.showDamage(damageSpeedBonus + 1, damage, sprite.x, sprite.y - sprite.height, 0xFF0000);
			world.spawnParticles(kind != BALL ? (byte) 0 : (byte) 2, sprite.x,
					sprite.y - sprite.height / 2 + Engine.random(-2, 2), direction, 1, 0);
			attackConnected = false;
			threatening = false;
            sprite.health -= damage;
			// The direction argument becomes the enemy's new flip.
			sprite.flip = direction;
			
			if (sprite.health > 0)
			{
				// A survivor plays hit animation 13. At zero health, the soldier still plays 13,
				// the ball plays death 19 and the yakuza plays 13 in DEAD, which animateYakuza
				// hides when it finishes.
				play(13);
				state = ON_DAMAGE;
			}
			else
			{
                switch (kind)
				{
				case SOLDIER:
					play(13);
					state = ON_DAMAGE;
					break;
				case BALL:
					play(19);
					state = DEAD;
					break;
				case CYBORG:
					switch (sprite.animation)
					{
					case 22:
					case 23:
						sprite.visible = false;
						break;
					}
					play(28);
					waitTimer = 0;
					state = DEAD;
					break;
				case YAKUZA:
					play(13);
					state = sprite.health > 0 ? ON_DAMAGE : DEAD;
					break;
				}
			}
		}
		
		return damaged;
	}
	
	// нанесение повреждений
	public final boolean hit(int direction, int damage, boolean success)
	{
		// A dead enemy ignores hits and returns false. The mine has no case here, so it also
		// returns false.
		if (state == DEAD)
		{
			return false;
		}
        
		boolean damaged = false;
        
		switch (kind)
		{
		case SOLDIER:
			// An unsuccessful hit is blocked (28 or 29) when the damage is below guard, or its
			// excess over guard is under half the remaining health. Example: guard 7 and health
			// 12: damage 10 leaves excess 3 < 6 and is blocked, while damage 14 leaves excess 7
			// and plays 13.
			if (!success && (damage < guard || damage - guard < sprite.health / 2))
			{
				play(Engine.random(0, 1) == 0 ? 28 : 29);
			}
			else
			{
				play(13);
			}
			
			sprite.gravity = false;
			sprite.flip = direction;
			frameCount = 0;
			damaged = true;
			state = ON_DAMAGE;
			break;
			
        case BALL:
			// The animation is chosen from health before this hit's damage is applied; the check
			// after the damage below covers a ball that this hit kills.
			if (sprite.health > 0)
			{
				play(13);
				state = ON_DAMAGE;
			}
			else
			{
				play(19);
				state = DEAD;
			}
			moveStep = targetFacing == 0 ? -stepSize : stepSize;
			damaged = true;
			break;
			
        case CYBORG:
			if (sprite.health > 0)
			{
				// A successful hit during 22 or 23 is treated as unsuccessful, so guard applies.
				// Any other successful hit interrupts the cyborg with 13 and ON_DAMAGE.
				if (success)
				{
					switch (sprite.animation)
					{
					case 22:
					case 23:
						success = false;
						break;
					default:
						play(13);
						sprite.flip = direction;
						ready = false;
						state = ON_DAMAGE;
					}
				}
				else if (state == STANDING)
				{
					play(15);
					waitTimer = 0;
					state = MOVING;
				}
				// Every hit on a living cyborg freezes its animation for one tick through
				// animateCyborg.
				stunTimer = 1;
			}
			else
			{
				switch (sprite.animation)
				{
				case 22:
				case 23:
					sprite.visible = false;
					break;
				}
				play(28);
				waitTimer = 0;
				state = DEAD;
			}
			damaged = true;
			break;
			
        case YAKUZA:
			play(13);
			state = sprite.health > 0 ? ON_DAMAGE : DEAD;
			damaged = true;
			break;
		}
		
		if (damaged)
		{
			attackConnected = false;
			threatening = false;
			int particle = (this.kind != BALL) ? 0 : 2;
			
			// Success deals the full damage and requests a flash, which prePaint draws on the next
			// paint.
			if(success)
			{
				flashPending = true;
				sprite.health -= damage;
				world.showDamage(damageSpeedBonus + 1, damage, sprite.x, sprite.y - sprite.height, 0xFF0000);
			}
			else
			{
                // Otherwise guard absorbs its own value. Example: guard 7 and damage 10 cost 3
                // health. Damage at or under guard costs nothing and is shown in the second color
                // with particle 2.
                if (damage > guard)
				{
					sprite.health -= damage - guard;
					world.showDamage(damageSpeedBonus + 1, damage - guard, sprite.x, sprite.y
							- sprite.height, 0xFF0000);
				}
				else
				{
					particle = 2;
					world.showDamage(damageSpeedBonus + 1, damage, sprite.x, sprite.y - sprite.height, 0xD4C800);
				}
                // Every unsuccessful hit wears guard down by one, never below 0, whether or not it
                // got through.
                guard--;
				if (guard < 0)
				{
					guard = 0;
				}
			}
			
            // This check uses health after the damage. The soldier has no case here; its death
            // comes from its own animations.
            if (sprite.health <= 0)
			{
				switch (this.kind)
				{
				case BALL:
					play(19);
					state = DEAD;
					break;
				case CYBORG:
					switch (sprite.animation)
					{
					case 22:
					case 23:
						sprite.visible = false;
						// A cyborg that dies while hidden in 22 or 23 gets waitTimer 9, which
						// makes thinkCyborg explode it on the next tick without the tint.
						waitTimer = 9;
						break;
                    
                    default:
						waitTimer = 0;
						break;
					}
					play(28);
					state = DEAD;
					break;
				case YAKUZA:
					play(13);
					state = sprite.health > 0 ? ON_DAMAGE : DEAD;
					break;
				}
			}
			world.spawnParticles((byte) particle, sprite.x, sprite.y - sprite.height / 2
					+ Engine.random(-2, 2), direction, 1, 0);
		}
		
		return damaged;
	}
	
	// дистанция в зависимости от типа врага
	public final int getReach()
	{
		// Pixel distances that scale with cellW. With 16: soldier 16, ball 24, cyborg, mine and
		// yakuza 32. Any other kind gets 0.
		switch (kind)
		{
		case SOLDIER:
			return cellW;
            
        case BALL:
			return cellW + cellW / 2;
            
        case CYBORG:
			return cellW * 2;
            
		case STILL_MINE:
			return cellW * 2;
            
		case YAKUZA:
            return cellW * 2;
            
        default:
			return 0;
		}
	}
	
	// получение стороны
	public final int getFacing()
	{
        switch (kind)
		{
		case SOLDIER:
		case BALL:
		case CYBORG:
		case STILL_MINE:
		case YAKUZA:
			// For every listed kind the reported side is the reverse of the flip while animation
			// 22 plays. Any other kind returns -1.
			return sprite.animation != 22
					? sprite.flip : (sprite.flip == 0 ? TRANS_MIRROR : 0);
		default:
			return -1;
		}
	}
	
	// применение палитры
	public final void applyPalette()
	{
		// Only soldiers of levels 1 and 5, and cyborgs whose death tint has captured a palette,
		// have one to apply.
		if (palette != null)
        {
			sprite.image.setPalette(palette);
        }
	}
	
	// подсветка спрайта после сильного удара
	public final void prePaint(Graphics g)
	{
        if (flashPending)
		{
			// The flash array matches the image palette's length. Every entry except index 0 (left
			// at 0) gets one color. flashPending is cleared, so the flash is set only once per
			// successful hit.
			final int[] flash = new int[sprite.image.getPalette().length];
			int length = flash.length;
			
			while (--length > 0)
			{
				flash[length] = 0xFFAA0000;
			}
			
			sprite.image.setPalette(flash);
			
			flashPending = false;
		}
	}
	
    // отрисовка метки команды над врагом
	public final void paint(Graphics g)
	{
		// Only teams 1 to 4 get a mark; other values draw nothing.
		if(team <= 0 || team >= 5)
		{
			return;
		}
		
		int light = 0;
		int mid = 0;
		int dark = 0;
		
		if(team == 4)
        {
			light = 170;
			mid = 136;
			dark = 85;
		}
        else if(team == 1)
        {
            light = 11141120;
            mid = 8912896;
            dark = 5570560;
        }
        else if (team == 2)
        {
			light = 43520;
			mid = 34816;
			dark = 21760;
        }
        else if (team == 3)
        {
            light = 11184640;
            mid = 8947712;
            dark = 5592320;
        }
        
		// мигание метки
		if ((world.ticks & 2) < 2)
        {
			light += 5592405;
			mid += 5592405;
			dark += 5592405;
        }
		
		// Screen coordinates: the mark sits 8 pixels above the top of the current frame image,
		// with the map scroll subtracted.
		int x = sprite.x - world.map.scrollX;
		int y = sprite.y - sprite.image.getHeight(sprite.getFrame()) - 8 - world.map.scrollY;
		g.setColor(light);
		
		// The light shade fills a 3-by-4 block. The mid shade draws the left column, a two-row top
		// band and one pixel. The dark shade marks two pixels on the left column.
		g.fillRect(x, y + 1, 3, 4);
		g.setColor(mid);
		
        g.fillRect(x, y, 1, 5);
		g.fillRect(x, y, 3, 2);
		g.fillRect(x + 2, y + 1, 1, 1);
        g.setColor(dark);
		g.fillRect(x, y + 1, 1, 1);
		g.fillRect(x, y + 3, 1, 1);
	}
}
